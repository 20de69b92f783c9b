/*
 * Computes an HMAC-SHA256 signature of a string with a string key and returns it as hex text.
 */
package com.selmero.iot_libs.engine.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * HMAC-SHA256 of the data keyed by the key (both UTF-8), as lower-case hex.
     */
    public static String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key bytes are used as given, in UTF-8.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two hex digits, with negative bytes formatted unsigned: -1
                // gives "ff" and 10 gives "0a", so 32 bytes make 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Crypto failures reach callers as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
