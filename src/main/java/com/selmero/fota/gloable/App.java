package com.selmero.fota.gloable;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selmero.fota.data.local.InstallationId;
import com.selmero.fota.data.local.UpdatePathStore;
import com.selmero.fota.data.repository.component.ComponentHolder;
import com.selmero.fota.data.repository.component.RepositoryComponent;
import com.selmero.fota.engine.InitTask;
import com.selmero.fota.engine.NewVersionDispatcher;
import com.selmero.fota.receiver.OtaReceiver;
import com.selmero.fota.receiver.UsbDiskReceiver;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.engine.thread.Dispatcher;

public class App extends BaseApp {

    /** ApplicationContext */
    public static Context appContext, context;

    @Override
    public void onCreate() {
        // Set before super.onCreate, because the base onCreate may call init, which can rely on
        // appContext.
        appContext = context = getApplicationContext();
        super.onCreate();
    }

    @Override
    protected void init() {

        //先确定InstallationId
        InstallationId.ensureInstallation();
        //FOTA SDK 相关
        SDKConfig.setIsTest(false);
        // Default package path for devices with the SelmeRo flow; other devices use the app's
        // private files dir.
        String defaultUpdatePath = "/data/ota_package/update.zip";
        //判断有无ABUPDATE
        if (!OtaDeviceUtils.isSelmeRoEnabled()) {
            //否则升级包路径为 files/update.zip
            defaultUpdatePath = this.getFilesDir().getAbsolutePath() + "/update.zip";
        }
        // The path must be stored before InitTask runs, because that task may read it.
        UpdatePathStore.getInstance().setUpdatePath(defaultUpdatePath);
        //初始化工作
        InitTask.initPreferences(this);
        //其他耗时的工作扔到线程池处理
        Dispatcher.getDispatcher().enqueue(new InitTask(this));
    }

    @Override
    protected void registerFOTANotify() {
        OtaReceiver receiver = new OtaReceiver();
        UsbDiskReceiver usbDiskReceiver = new UsbDiskReceiver();
        // One filter takes both mount and unmount; the broadcasts carry the volume as a file: URI,
        // so the filter needs that scheme to match.
        IntentFilter usbDiskFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbDiskFilter.addDataScheme("file");
        registerReceiver(usbDiskReceiver, usbDiskFilter);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Update results and notifications arrive only as in-process local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_fota_update_result"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_fota_notify"));
        OtaAgentPolicy.setNewVersionListener(NewVersionDispatcher::dispatch);
    }

    @Override
    public RepositoryComponent getComponent() {
        // Works only while repositoryHolder is a RepositoryHolder, which BaseApp creates.
        return ((ComponentHolder) repositoryHolder).getComponent();
    }

}
