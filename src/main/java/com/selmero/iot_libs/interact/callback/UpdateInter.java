package com.selmero.iot_libs.interact.callback;

/**
 * A product's update engine: writes a package to the device and tells the version running now.
 */
public interface UpdateInter {

    /**
     * Installs the package at the path, reporting on the callback.
     */
    void writePackage(String path, Callback callback);

    /**
     * The version the device runs now.
     */
    String getVersion();

    /**
     * Reports how writePackage ends. Progress is given against total.
     */
    interface Callback {
        void onUpgradeProgress(int progress, int total);

        void onUpgradeSuccess();

        void onUpgradeFail(int errorCode);
    }
}
