/*
 * Keeps the mount path of removable storage in shared preferences: mounting stores the path under
 * key_usb_disk_path, and unmounting stores an empty string. Broadcasts without a path, or for the
 * internal emulated storage, are ignored.
 */
package com.selmero.fota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.utils.SPFTool;

/*** Usb插拔监听广播 */
public class UsbDiskReceiver extends BroadcastReceiver {

    /**
     * Held on the instance, so a broadcast without data reuses the path from an earlier broadcast
     * to the same instance.
     */
    private String usbPath;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent.getData() != null) {
            usbPath = intent.getData().getPath();
        }
        Logger.d("UsbDiskReceiver", "onReceive() " + usbPath);
        if (TextUtils.isEmpty(usbPath) || TextUtils.equals(usbPath, "/storage/emulated/0")) {
            Logger.d("UsbDiskReceiver", "Usb disk path is null or invalid ");
            return;
        }

        //设备卸载
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            Logger.d("usb", "unmounted");
            SPFTool.putString("key_usb_disk_path", "");
        }
        //设备挂载
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.d("usb", "mounted");
            SPFTool.putString("key_usb_disk_path", usbPath);
        }
    }
}
