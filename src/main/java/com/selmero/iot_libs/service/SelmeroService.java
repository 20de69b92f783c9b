package com.selmero.iot_libs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.UpdateEngine;

import com.selmero.log.Logger;
import com.selmero.fota.localupdate.PayloadParser;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.interact.callback.UpdateInter;

import java.io.File;
import java.io.IOException;

/**
 * Applies an A/B package with update_engine: started with the package path ("updatePath") and
 * "localUpdate", it finds payload.bin and its properties in the zip and runs ApplyPayloadTask;
 * EngineCallback relays the engine's progress to the callback set with setCallback.
 */
public class SelmeroService extends Service {

    static final String TAG = "SelmeroService";

    static OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();

    /**
     * Set by setCallback before the service is started; EngineCallback reads it.
     */
    static UpdateInter.Callback upgradeListener;

    UpdateEngine updateEngine;

    final EngineCallback engineCallback = new EngineCallback(this);

    String filePath;

    public static void setCallback(UpdateInter.Callback callback) {
        upgradeListener = callback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        filePath = intent.getStringExtra("updatePath");
        boolean localUpdate = intent.getBooleanExtra("localUpdate", false);
        Logger.info(TAG, "onStartCommand() updatePath: " + filePath + ", localUpdate: " + localUpdate);
        PayloadParser.PayloadInfo info;
        try {
            // The offset of payload.bin inside the zip and its properties are what
            // ApplyPayloadTask receives.
            info = PayloadParser.parse(new File(filePath), new PayloadParser.PayloadInfo());
        } catch (IOException e) {
            Logger.error(TAG, "onStartCommand() not an A/B package: ", e);
            // A package that cannot be parsed is reported as failed at once, and nothing is
            // queued.
            upgradeListener.onUpgradeFail(7004);
            return START_NOT_STICKY;
        }
        // Applying runs on the Dispatcher, away from the main thread that calls onStartCommand.
        Dispatcher.getDispatcher().enqueue(new ApplyPayloadTask(this, "ApplyPayloadTask", new Object[0], info.offset, info.props));
        // Not sticky: if the process dies, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
