/*
 * Builds the OTA configuration for the device's own system image. The constructor reads the FOTA
 * system properties into a CustomOtaConfig, picks the package download path, marks the config as
 * main and installs an update engine that hands a package to the selmero updater or to
 * RecoverySystem. OtaAgentPolicy.sCx must be set before gen() is called, since the property lookup
 * and the fallback path both use it.
 */
package com.selmero.iot_libs.data.local;

import android.os.Build;
import android.os.RecoverySystem;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.callback.UpdateInter;
import com.selmero.iot_libs.utils.AppVersionUtils;
import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 描述 : 默认的主程序配置，包括差分相关配置
 */

public class DefaultMainOtaConfig extends OtaConfig {

    public static final String OTA_PACKAGE_PATH = "/data/ota_package/update.zip";

    String currentVersion = "";

    private DefaultMainOtaConfig() throws FotaException {
        init();
    }

    public static DefaultMainOtaConfig gen() throws FotaException {
        return new DefaultMainOtaConfig();
    }

    public void init() throws FotaException {
        CustomOtaConfig config = new CustomOtaConfig();
        try {
            // android.os.SystemProperties is a hidden class, so it is loaded by name and
            // get(String) is called through reflection; because get is static, the receiver passed
            // to invoke is ignored.
            ClassLoader cl = OtaAgentPolicy.sCx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", new Class[] {String.class});
            this.currentVersion = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.version"});
            config.oem = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.oem"});
            config.models = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.device"});
            config.platform = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.platform"});
            config.deviceType = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.type"});
            //获取productId, product_secret
            config.productId = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.productId"});
            config.product_secret = (String) get.invoke(SystemProperties, new Object[]{"ro.fota.productSecret"});

        }catch (Exception e) {
            // Any failure in the lookup, including a null sCx or a missing class, is wrapped as
            // FotaException code 202, and no config is set.
            throw new FotaException(202, e);
        }
        //置入文件路径
        String path;

        // From Android P (API 28) the package always goes to the fixed /data path. Older releases
        // use that path only when AppVersionUtils reports data OTA support, and otherwise use the
        // app's private files directory, e.g. <filesDir>/update.zip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            path = OTA_PACKAGE_PATH;
        } else {
            if (AppVersionUtils.isDataOtaSupported()) {
                path = OTA_PACKAGE_PATH;
            } else {
                path = OtaAgentPolicy.sCx.getFilesDir().getAbsolutePath() + "/update.zip";
            }
        }
        config.setDownloadFilePath(path);
        setOtaConfig(config);
        setMainConfig(true);

        setUpdateEngine(new UpdateInter() {
            @Override
            public void writePackage(String path, UpdateInter.Callback callback) {
                try {
                    // A/B packages go through the selmero path with the callback; others go to
                    // RecoverySystem.installPackage, which does not call the callback on success.
                    if (FileUtil.isSelmeRo(path)) {
                        OtaAgentPolicy.update().selmero(path, callback);
                    } else {
                        RecoverySystem.installPackage(OtaAgentPolicy.sCx, new File(path));
                    }
                } catch (IOException e) {
                    // An IOException from either install route reaches the caller as upgrade
                    // failure 7004 and is logged; other exceptions are not caught here.
                    callback.onUpgradeFail(7004);
                    Logger.log("DefaultMainOtaConfig", e);
                }
            }

            @Override
            public String getVersion() {
                return currentVersion;
            }
        });
    }
}
