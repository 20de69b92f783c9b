/*
 * Single-method hook that performs a parse and returns a boolean result.
 */
package com.selmero.iot_libs.interact.callback;

public interface IParsePolicyListener {
    boolean doParse();
}
