/*
 * Stand-in for the native library com.raise.jni.JniTools, which cannot be had.
 * verifySelmeroData is the device's serial-number verification (a check of the device's mid
 * against its verify code). This stand-in ALWAYS refuses (returns non-zero), so that check stays
 * in force: a product whose snVerify setting asks for it fails the version check with 210.
 */
package com.raise.jni;

public class JniTools {

    /** Result code of a refused verification. */
    private static final int REFUSED = -1;

    public static int verifySelmeroData(String mid, int midLength, String verifyCode, int verifyCodeLength) {
        return REFUSED;
    }
}
