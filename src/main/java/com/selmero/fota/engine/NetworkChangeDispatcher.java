/*
 * Reacts to the current network type according to the download state. After a failed download
 * under a forced-download policy, it restarts the download through OtaService, unless the retries
 * are used up or Wi-Fi is required and absent. During a download that requires Wi-Fi on a
 * non-Wi-Fi network, it cancels the download. If any activity is showing, it then asks
 * MainActivity to offer a choice dialog. Other statuses are left alone.
 */
package com.selmero.fota.engine;

import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.gloable.App;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fota.utils.CountdownTimer;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.utils.NetUtils;
import com.rp.fota.R;

/**
 * 当前状态:失败,之前的正在下载中 && 如下载安装,则弹框提示是否使用流量
 */
public class NetworkChangeDispatcher extends NamedRunnable {

    public NetworkChangeDispatcher() {
        super("NetworkChangeDispatcher");
    }

    @Override
    protected void execute() {
        // Locks on this instance, so it only serializes overlapping runs of the same dispatcher
        // object.
        synchronized (this) {
            OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();
            OtaEntity mainEntity;
            try {
                // Without a main entity there is no policy, so the run ends.
                mainEntity = DataManager.getInstance().getMainEntity();
            } catch (FotaException e) {
                e.printStackTrace();
                return;
            }
            PolicyManager policyManager = mainEntity.getPolicyManager();
            if (statusMgr.getCurStatus() == OtaStatus.DOWNLOAD_FAILED) {
                Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "NetworkChangeDispatcher() Download failed: " + statusMgr.getCurStatus().name());
                if (policyManager.isDownloadForce()) {
                    int downloadTime = OtaDeviceUtils.getDownloadFrequency();
                    Logger.debug(NetworkChangeDispatcher.class.getSimpleName(), "download time:" + downloadTime + " , max download time:3");
                    // Up to 3 retries are allowed: a count of 3 proceeds, while 4 stops here.
                    if (downloadTime > 3) {
                        Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "下载超过最大重试次数");
                        return;
                    }
                    //不需要流量下载
                    boolean isAutoDownload = true;
                    // The network type is compared to the literal "WIFI"; on any other value a
                    // Wi-Fi-only policy blocks the automatic download.
                    if (policyManager.isRequestWifi() && !"WIFI".equals(NetUtils.getNetworkState(App.appContext))) {
                        isAutoDownload = false;
                    }
                    if (isAutoDownload) {
                        //下载
                        OtaService.startAction("action_com_selmero_download_task", TRIGGER.DOWNLOAD.DOWNLOAD_AUTO.name());
                    }
                }
            } else if (statusMgr.getCurStatus() == OtaStatus.DOWNLOADING) {
                Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "Downloading occurred connect change ");
                // Both conditions must hold: the network is not Wi-Fi and the policy requires it.
                if (
                        !TextUtils.equals(NetUtils.getNetworkState(App.appContext), "WIFI") &&
                                policyManager.isRequestWifi()) {
                    // The download is cancelled whether or not the app is in the foreground.
                    OtaAgentPolicy.download().downloadCancel();
                    if (ActivityStack.isAnyShowing()) {
                        // The dialog is shown from onComplete; the always-true checker leaves no
                        // condition to wait on.
                        CountdownTimer.create()
                                .setConditionChecker(() -> true)
                                .startTimer(true, new CountdownTimer.TimeoutCallback() {
                                    @Override
                                    public void onComplete() {
                                        Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "will notice user download with mobile data ");
                                        // If MainActivity is not in the activity stack, no dialog
                                        // appears even though another activity is showing.
                                        MainActivity activity = ActivityStack.getActivity(MainActivity.class);
                                        if (activity != null) {
                                            activity.createDownloadChooseDialog(App.appContext.getString(R.string.tips_only_wifi_download));
                                        }
                                    }

                                    @Override
                                    public void onTimeOut() {
                                    }
                                });
                    } else {
                        // With no activity showing, the cancelled download stays cancelled and the
                        // user is not asked.
                        Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "APP is not displayed in the foreground, download will be cancel ");
                    }
                } else {
                    Logger.info(NetworkChangeDispatcher.class.getSimpleName(), "Will do nothing  ");
                }
            }
        }
    }

}
