/*
 * Holds the client parameters in one lazily made singleton. getParams loads them from
 * ParamsDBManager on its first call and then keeps returning the cached object. A FotaParams built
 * with its setters becomes current only through apply, which swaps the cache under the same lock
 * getParams uses and then saves the object to the database. newVersionListener is a public field
 * with no logic around it here.
 */
package com.selmero.iot_libs.data.local;

import android.content.Context;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.engine.security.FotaUncaughtExceptionHandler;
import com.selmero.iot_libs.interact.callback.INewVersionListener;

import java.util.concurrent.TimeUnit;

/**
 * Holds the client parameters the Builder set. Until commit applies them, the parameters saved by
 * the last commit are read back from the database.
 */
public class FotaParamController {

    /**
     * Created by the first getInstance call and never replaced.
     */
    private static FotaParamController instance;

    public INewVersionListener newVersionListener;

    private FotaParams params;

    /**
     * The lock is taken only while no instance exists; the second null check inside the lock stops
     * two threads that both saw null from making two controllers.
     */
    public static FotaParamController getInstance() {
        if (instance == null) {
            synchronized (FotaParamController.class) {
                if (instance == null) {
                    instance = new FotaParamController();
                }
            }
        }
        return instance;
    }

    private FotaParamController() {
    }

    /**
     * The first call reads from the database; later calls return the same object until apply
     * replaces it. Both use the controller's monitor, so a reader gets either the old or the new
     * object, never a partly set field.
     */
    public synchronized FotaParams getParams() {
        if (params == null) {
            params = ParamsDBManager.getInstance().getFotaParams();
        }
        return params;
    }

    /**
     * The handler becomes the JVM-wide default for every thread that has none of its own, not only
     * for SDK threads.
     */
    public void setUncaughtExceptionHandler(FotaUncaughtExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Calls getParams, so it can trigger the database load; context and verifyCode are not
     * printed.
     */
    public void printParams() {
        FotaParams p = getParams();
        Logger.info("FotaParamController", "params: tracePath=%s, showTrace=%s, reportLog=%s, mid=%s, keepConnect=%s, "
                        + "httpRetryTimes=%s, httpRedirectTimes=%s, httpSocketTimeout=%s, httpConnectTimeout=%s, "
                        + "downloadConnectTimeout=%s, downloadReadTimeout=%s, downloadRetryTime=%s, "
                        + "useDefaultClientTrigger=%s, clientDefaultTriggerCycle=%s, useDefaultClientStatusMechanism=%s, useSota=%s",
                p.tracePath, p.showTrace, p.reportLog, p.mid, p.keepConnect,
                p.httpRetryTimes, p.httpRedirectTimes, p.httpSocketTimeout, p.httpConnectTimeout,
                p.downloadConnectTimeout, p.downloadReadTimeout, p.downloadRetryTime,
                p.useDefaultClientTrigger, p.clientDefaultTriggerCycle, p.useDefaultClientStatusMechanism, p.useSota);
    }

    /**
     * The defaults apply to any field a setter does not touch; clientDefaultTriggerCycle is 24
     * hours, 86,400,000 ms, which fits in an int (at most 2,147,483,647).
     */
    public static class FotaParams {
        public Context context;
        public String tracePath;
        public boolean showTrace;
        public boolean reportLog;
        public String mid;
        public String verifyCode;
        public boolean keepConnect;
        public int httpRetryTimes = 3;
        public int httpRedirectTimes = 3;
        public int httpSocketTimeout = 30 * 1000;
        public int httpConnectTimeout = 30 * 1000;
        /**
         * DownloadUtils.getTimeout uses 30 s whenever this or downloadReadTimeout is zero or
         * negative, so setting either to 0 gives the same result as the default.
         */
        public int downloadConnectTimeout = 30 * 1000;
        public int downloadReadTimeout = 30 * 1000;
        public int downloadRetryTime = 3;
        public boolean useDefaultClientTrigger = true;
        public int clientDefaultTriggerCycle = (int) TimeUnit.HOURS.toMillis(24);
        public boolean useDefaultClientStatusMechanism = true;
        /**
         * Set to true only by setSotaConfig; no setter here sets it back to false.
         */
        public boolean useSota;
        public SotaConfig sotaConfig;

        public FotaParams(Context context) {
            this.context = context;
        }

        public void setTracePath(String tracePath) {
            this.tracePath = tracePath;
        }

        public void setShowTrace(boolean showTrace) {
            this.showTrace = showTrace;
        }

        public void setReportLog(boolean reportLog) {
            this.reportLog = reportLog;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public void setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
        }

        public void setKeepConnect(boolean keepConnect) {
            this.keepConnect = keepConnect;
        }

        public void setHttpRetryTimes(int httpRetryTimes) {
            this.httpRetryTimes = httpRetryTimes;
        }

        public void setHttpRedirectTimes(int httpRedirectTimes) {
            this.httpRedirectTimes = httpRedirectTimes;
        }

        /**
         * The read timeout is kept (and stored) as httpSocketTimeout.
         */
        public void setHttpReadTimeout(int readTimeout) {
            this.httpSocketTimeout = readTimeout;
        }

        public void setHttpConnectTimeout(int httpConnectTimeout) {
            this.httpConnectTimeout = httpConnectTimeout;
        }

        public void setDownloadConnectTimeout(int downloadConnectTimeout) {
            this.downloadConnectTimeout = downloadConnectTimeout;
        }

        public void setDownloadReadTimeout(int downloadReadTimeout) {
            this.downloadReadTimeout = downloadReadTimeout;
        }

        public void setDownloadRetryTime(int downloadRetryTime) {
            this.downloadRetryTime = downloadRetryTime;
        }

        /**
         * No setter turns the default trigger back on; a new FotaParams starts with it on.
         */
        public void setCancelDefaultClientTrigger() {
            this.useDefaultClientTrigger = false;
        }

        public void setClientDefaultTriggerCycle(int clientDefaultTriggerCycle) {
            this.clientDefaultTriggerCycle = clientDefaultTriggerCycle;
        }

        public void setCancelUseDefaultClientStatusMechanism() {
            this.useDefaultClientStatusMechanism = false;
        }

        public void setSotaConfig(SotaConfig sotaConfig) {
            this.sotaConfig = sotaConfig;
            this.useSota = true;
        }

        /**
         * Makes these the controller's params and saves them for the next start.
         */
        public void apply(FotaParamController controller) {
            // Synchronizes on the same monitor as getParams so the swap is atomic to readers; the
            // database save runs after the lock is released.
            synchronized (controller) {
                controller.params = this;
            }
            // The saved row is what getParams reads back on a later start, before apply has been
            // called again.
            ParamsDBManager.getInstance().saveFotaParams(this);
        }
    }
}
