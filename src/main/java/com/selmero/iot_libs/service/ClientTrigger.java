package com.selmero.iot_libs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.cache.VersionChecker;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.interact.callback.INewVersionListener;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The service each check alarm (CheckPeriod) starts: runs ClientTriggerTask, which checks for a new
 * version or hands the state of the update in hand to the new-version listener.
 */
public class ClientTrigger extends Service {

    private static final String TAG = "ClientTrigger";

    volatile boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a check is in progress, a second start is only logged and nothing is queued.
        if (running) {
            Logger.debug(TAG, "onStartCommand() a check is already running");
        } else {
            Dispatcher.getDispatcher().enqueue(new ClientTriggerTask(this, "ClientTriggerTask"));
        }
        // Not sticky: a killed check is not restarted, and the next alarm starts the service
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Checks the server and hands the new versions to the listener.
     */
    static void checkAndNotify(ClientTrigger trigger) {
        CommonResponse<List<VersionInfo>> response = VersionChecker.getInstance().check();
        Logger.debug(TAG, "checkAndNotify() isOK: " + response.isOK + ", errorCode: " + response.errorCode);
        if (response.isOK) {
            notifyListener(response.getResult());
        }
        // The service stops whether or not the check succeeded. On failure the listener hears
        // nothing.
        trigger.stopSelf();
    }

    /**
     * An installed update waits for the reboot: the listener is told again.
     */
    static void notifyNeedReboot() {
        notifyListener(storedVersions());
    }

    /**
     * An update is in hand (downloaded, paused, failed): the listener decides, from the status,
     * what comes next.
     */
    void notifyUpdateInHand() {
        notifyListener(storedVersions());
        // Unlike notifyNeedReboot, this also ends the service once the listener has been told.
        stopSelf();
    }

    private static List<VersionInfo> storedVersions() {
        List<VersionInfo> list = new ArrayList<>();
        // Entities without version info are skipped, so the list never holds null.
        for (OtaEntity entity : DataManager.getInstance().getOtaEntities()) {
            if (entity.getVersionInfo() != null) {
                list.add(entity.getVersionInfo());
            }
        }
        return list;
    }

    private static void notifyListener(List<VersionInfo> list) {
        INewVersionListener listener = FotaParamController.getInstance().newVersionListener;
        // With no listener or no versions there is no call, so otaNotify never gets an empty list.
        if (listener != null && list != null && !list.isEmpty()) {
            listener.otaNotify(list);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
