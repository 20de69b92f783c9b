package com.selmero.iot_libs.data.constant;

public class OtaConstants {

    /**
     * Policy types a parser can be registered for; each is the key_name of its entry in the
     * server's policy map.
     */
    public static final class PolicyType {
        /**
         * Each value must equal the key_name in the server's policy map character for character,
         * as entries are found by that key.
         */
        public static final String TYPE_DOWNLOAD_FORCE = "download_forceDownload";
        public static final String TYPE_DOWNLOAD_REQUEST_WIFI = "download_wifi";
        public static final String TYPE_INSTALL_FORCE = "install_force";
    }

    /**
     * Result of a custom install agent.
     */
    public enum InstallStatus {
        STATUS_SUCCESS,
        STATUS_FAILED
    }

    /**
     * The product setting snVerify asks for the serial-number check when it is 1; -1 (never
     * received) and 0 do not.
     */
    public static boolean shouldVerifySn(int snVerify) {
        return snVerify == 1;
    }
}
