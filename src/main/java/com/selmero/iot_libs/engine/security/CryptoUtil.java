/*
 * Hashes a device's identifying fields into a fingerprint and decrypts hex-encoded AES ciphertext
 * using a server-supplied key. For the fingerprint, the fields are joined and hashed twice by
 * digestToHex, and each pass renders the digest as lowercase hex. digestToHex builds its
 * MessageDigest from the algorithm name spelled by hashAlgorithm. Decryption parses the hex into
 * bytes, runs aesDecrypt with the raw bytes of the key string, and decodes the plaintext with the
 * platform default charset.
 */
package com.selmero.iot_libs.engine.security;

import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * Algorithm name kept as bytes and turned into a String on every digestToHex call.
     */
    public final static byte[] hashAlgorithm = new byte[] {'M', 'D', '5'};

    public static String getDeviceFingerprint(OtaEntity otaEntity) {
        try {
            DeviceInfo deviceInfo = otaEntity.getDeviceInfo();
            // Fields are joined with no separator, so different splits with the same concatenation
            // give the same fingerprint.
            String toDigest = deviceInfo.models + deviceInfo.deviceType + deviceInfo.oem + deviceInfo.platform;
            byte [] data = toDigest.getBytes();
            // digest of the hex digest
            return digestToHex(digestToHex(new String(data)));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null device info or a null from digestToHex, gives an empty
            // string rather than an exception.
            return "";
        }
    }

    public static String decryptHexString(String serverKey, String hexStr) {
        int length = hexStr.length();
        // An odd-length string gets a leading zero, so the two-character loop never reads past the
        // end; for example "ABC" becomes "0ABC", which parses to bytes 0x0A and 0xBC.
        if(length % 2 != 0) {
            hexStr = "0" + hexStr;
            length = hexStr.length();
        }
        // Upper-casing lets lowercase hex pass hexCharToInt, which accepts only 0-9 and A-F and
        // throws IllegalArgumentException on anything else.
        char [] hexChars = hexStr.toUpperCase().toCharArray();
        byte [] bytes = new byte[length >> 1];
        for(int i = 0; i < length; i += 2) {
            bytes[i >> 1] = (byte)((hexCharToInt(hexChars[i]) << 4) | hexCharToInt(hexChars[i + 1]));
        }
        bytes = aesDecrypt(bytes, serverKey.getBytes(), "AES");
        return new String(bytes);
    }

    private static byte [] aesDecrypt(byte [] encryptBytes, byte [] key, String encryption) {
        if (encryptBytes.length == 0 || key == null || key.length == 0)
            return null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, encryption);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(encryptBytes);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    private static int hexCharToInt(char c) {
        if ((c >= '0') && (c <= '9')) {
            return c - '0';
        } else if ((c >= 'A') && (c <= 'F')) {
            return c - 'A' + 10;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private static String digestToHex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance((new String(hashAlgorithm)));
            digest.update(input.getBytes());
            byte[] hashBytes = digest.digest();
            StringBuffer buffer = new StringBuffer("");
            for (int i = 0; i < hashBytes.length; i++) {
                int j = hashBytes[i];
                // Java bytes are signed, so adding 256 maps, for example, -1 to 255; values below
                // 16 get a leading "0" so every byte yields exactly two hex digits.
                if (j < 0)
                    j += 256;
                if (j < 16)
                    buffer.append("0");
                buffer.append(Integer.toHexString(j));
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
