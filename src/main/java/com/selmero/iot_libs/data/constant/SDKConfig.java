package com.selmero.iot_libs.data.constant;

/**
 * SDK settings: the update server's address and the test switch.
 */
public class SDKConfig {
    /**
     * System property naming the update server; unset, the server on this machine is used.
     */
    public static final String KEY_SERVER_URL = "ota.server.url";
    /**
     * Used when the property is unset: plain HTTP to port 8080 on this machine.
     */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    /**
     * Read once when the class loads; a property set later takes effect only after init() runs.
     */
    public static String HTTP_BASE_URL = System.getProperty(KEY_SERVER_URL, DEFAULT_SERVER_URL);

    /**
     * Password of the trust store asset "abup.bks"; neither the store nor its password ships with
     * the code, so the requests go on without an SSL factory.
     */
    public static final byte[] ABUP_KEY = new byte[0];

    private static boolean isTest = false;

    public static boolean isTest() {
        return isTest;
    }

    public static void setIsTest(boolean test) {
        isTest = test;
    }

    /**
     * Reads the server address again, so a setting made after class load is taken.
     */
    public static void init() {
        HTTP_BASE_URL = System.getProperty(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }
}
