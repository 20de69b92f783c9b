/*
 * Reacts to system and app broadcasts for the OTA flow: network recovery and boot completion queue
 * dispatcher tasks, an update-result broadcast can show a success notice, and a push broadcast is
 * only logged. A test action lets the two notification dialogs be triggered by hand; it is
 * registered at runtime only when a system property is set.
 */
package com.selmero.fota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import com.selmero.log.Logger;
import com.selmero.fota.engine.BootCompletedDispatcher;
import com.selmero.fota.engine.NetworkChangeDispatcher;
import com.selmero.fota.gloable.App;
import com.selmero.fota.utils.NotifyUtils;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.utils.NetUtils;

public class OtaReceiver extends BroadcastReceiver {

    /**
     * When sys.selmero.fota.test.result.dialog is true, the instance registers itself on the
     * application context for the test action.
     */
    public OtaReceiver() {
        //测试代码
        boolean testResultDialog = SystemProperties.getBoolean("sys.selmero.fota.test.result.dialog", false);
        if (testResultDialog) {
            App.appContext.registerReceiver(this, new IntentFilter("com.selmero.fota.test.result.dialog"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A switch on a null String would throw NullPointerException, so broadcasts without an
        // action return here.
        if (action == null) return;

        switch (action) {
            case "android.net.conn.CONNECTIVITY_CHANGE":
                // Connectivity changes that leave the device offline are ignored; only a reachable
                // network queues a NetworkChangeDispatcher.
                if (!NetUtils.isNetWorkAvailable()) { break; }
                Dispatcher.getDispatcher().enqueue(new NetworkChangeDispatcher());
                break;
            case "android.intent.action.BOOT_COMPLETED":
                // The boot task is queued only in DOWNLOAD_FINISHED; boot completion in any other
                // status does nothing.
                if (OtaStatusMgr.getInstance().getCurStatus() == OtaStatus.DOWNLOAD_FINISHED) {
                    Dispatcher.getDispatcher().enqueue(new BootCompletedDispatcher());
                }
                break;
            case "com.selmero.fota.test.result.dialog":
                // which_method 0 shows the update-success notice and 1 shows the notify tips; a
                // missing extra gives -1 and, like any other value, does nothing.
                int which_method = intent.getIntExtra("which_method", -1);
                switch (which_method) {
                    case 0:
                        NotifyUtils.showUpdateSuccess();
                        break;
                    case 1:
                        NotifyUtils.showNotifyTips();
                        break;
                    default:
                        break;
                }
                break;
            case "action_fota_notify":
                Logger.i("OtaReceiver", "receiver push:" + intent.getStringExtra("key_fota_notify"));
                break;
            case "action_fota_update_result":
                // A missing result extra counts as false, so no notice is shown.
                boolean updateResult = intent.getBooleanExtra("key_fota_update_result", false);
                intent.getStringExtra("key_fota_update_productid");
                intent.getStringExtra("key_fota_update_deltaid");
                if (updateResult) {
                    NotifyUtils.showUpdateSuccess();
                }
                break;
            default:
                break;
        }
    }

}
