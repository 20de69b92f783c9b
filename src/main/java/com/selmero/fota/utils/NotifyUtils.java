/*
 * Tells the user about update events, either by launching NoticeActivity or by posting a
 * status-bar notification, chosen from CustomConfig's notifyType on each call. NoticeActivity gets
 * a code from the caller: 1 for new update info, 2 for a normal update prompt, 3 for a mandatory
 * one, 4 for success. Every notification is posted under id 1, so each new one, progress updates
 * included, replaces the one before, and cancelNotification removes whichever is showing. The
 * static builder is set once a notification has been built and is the guard cancelNotification
 * checks.
 */
package com.selmero.fota.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.selmero.log.Logger;
import com.selmero.fota.data.local.CustomConfig;
import com.selmero.fota.gloable.App;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.fota.ui.activity.NoticeActivity;
import com.selmero.iot_libs.utils.SPFTool;
import com.rp.fota.R;

/**
 * 通知相关,主要为对话框通知、通知栏通知
 * 当前,如果app处于前台，不会弹出对话框通知
 */

public class NotifyUtils {

    //创建notificationManager管理通知
    @SuppressLint("WrongConstant")
    private static NotificationManager notificationManager = (NotificationManager) App.context.getSystemService("notification");
    /**
     * Null until the first notification is built; reassigned on every post.
     */
    private static NotificationCompat.Builder builder;

    /**
     * 提示 设置有新的更新信息
     */
    public static void showNotifyTips() {
        String type = CustomConfig.getInstance().notifyType;
        if ("RPNoIcon".contains("Service")) {
            type = CustomConfig.NotifyType.NOTIFICATION_NOTIFY.getType();
        }
        // The dialog path is taken only when notifyType equals the dialog type; any other value,
        // null included, posts a notification instead.
        if (CustomConfig.NotifyType.DIALOG_NOTIFY.getType().equals(type)) {
            showNoticeDialog(1);
        } else {
            showNotification(App.context.getString(R.string.notify_tips));
        }
    }

    /**
     * 提示 是否现在更新
     */
    public static void showUpdatePrompt(boolean isMandatory) {
        String type = CustomConfig.getInstance().notifyType;
        if ("RPNoIcon".contains("Service")) {
            type = CustomConfig.NotifyType.NOTIFICATION_NOTIFY.getType();
        }
        if (CustomConfig.NotifyType.DIALOG_NOTIFY.getType().equals(type)) {
            // Mandatory maps to code 3 and normal to 2; the notification branch picks the matching
            // string.
            showNoticeDialog(isMandatory ? 3 : 2);
        } else {
            showNotification(isMandatory ? App.context.getString(R.string.tips_update_prompt) : App.context.getString(R.string.tips_update_normal));
        }
    }

    /**
     * 对话框通知
     *
     * @param noticeType 通知类型 （通知设置有更新，提示更新，更新完成）
     */
    private static void showNoticeDialog(int noticeType) {
        startNoticeActivity(noticeType, false);
    }

    /**
     * 启动提示Activity
     */
    public static void startNoticeActivity(int noticeType, boolean displayVersionInfo) {
        //当前是在前台展示 或者 已关闭对话框提示时，不显示 提示框
        if (!displayVersionInfo && (ActivityStack.isAnyShowing() || SPFTool.getBoolean("sp_is_close_tips", false))) {
            // Reached only when displayVersionInfo is false and either a BaseActivity is currently
            // showing or the user turned tips off (sp_is_close_tips, default false); passing
            // displayVersionInfo true skips both checks.
            Logger.log("NotifyUtils", "App is in the foreground display or close dialog tips");
            return;
        }
        //显示通知Activity
        Intent intent = new Intent(App.context, NoticeActivity.class);
        intent.putExtra("notice_type", noticeType);
        intent.putExtra("is_display_version_info", displayVersionInfo);
        // NEW_TASK lets the start succeed from a non-activity context such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.context.startActivity(intent);
    }

    /**
     * 显示通知栏通知
     *
     * @param contentText 内容
     */
    private static void showNotification(String contentText) {
        // A fresh builder for each post; default sound and vibration play, and the notification is
        // removed once tapped.
        builder = new NotificationCompat.Builder(App.context)
                .setSmallIcon(R.mipmap.ic_launcher_white)
                .setColor(App.context.getResources().getColor(R.color.accent))
                .setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), R.mipmap.ic_launcher))//通知左侧显示的图片
                .setContentTitle(App.context.getString(R.string.iot_main_title))//设置通知标题
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setWhen(System.currentTimeMillis())//设置通知产生时间
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)//设置默认的声音和震动
                .setAutoCancel(true)
                .setContentText(contentText);//设置 详细内容

        // Tapping opens MainActivity, and CLEAR_TOP closes any activities above an existing
        // MainActivity instance.
        Intent notificationIntent = new Intent(App.context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.context, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        //发送通知
        notificationManager.notify(1, builder.build());
    }

    /**
     * Built like showNotification but without setDefaults, so no default sound or vibration;
     * progress and failure messages use it and replace each other under id 1.
     */
    private static void showNotificationNoSound(String contentText) {
        builder = new NotificationCompat.Builder(App.context)
                .setSmallIcon(R.mipmap.ic_launcher_white)
                .setColor(App.context.getResources().getColor(R.color.accent))
                .setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), R.mipmap.ic_launcher))//通知左侧显示的图片
                .setContentTitle(App.context.getString(R.string.iot_main_title))//设置通知标题
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setWhen(System.currentTimeMillis())//设置通知产生时间
                .setAutoCancel(true)
                .setContentText(contentText);//设置 详细内容

        Intent notificationIntent = new Intent(App.context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.context, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        //发送通知
        notificationManager.notify(1, builder.build());
    }

    /**
     * 提示 更新完成
     */
    public static void showUpdateSuccess(boolean... displayVersionInfoFlags) {
        String type = CustomConfig.getInstance().notifyType;
        if ("RPNoIcon".contains("Service")) {
            type = CustomConfig.NotifyType.NOTIFICATION_NOTIFY.getType();
        }
        if (CustomConfig.NotifyType.DIALOG_NOTIFY.getType().equals(type)) {
            // The first vararg flag is used if given, otherwise false: showUpdateSuccess() is
            // subject to the foreground and tips-off checks, while showUpdateSuccess(true) always
            // launches.
            startNoticeActivity(4, (displayVersionInfoFlags.length > 0 ? displayVersionInfoFlags[0] : false));
        } else {
            showNotification(App.context.getString(R.string.update_success));
        }

    }

    /**
     * 更新进度提示
     */
    public static void showUpdatingProgress(int progress) {
        // The text is the resource string followed directly by the number and "%", e.g. progress
        // 42 appends "42%".
        showNotificationNoSound(App.context.getString(R.string.updating) + progress + "%");
    }

    /**
     * 下载进度提示
     */
    public static void showDownloadProgress(int progress) {
        // Here "..." sits between the resource string and the number, e.g. progress 42 appends
        // "...42%".
        showNotificationNoSound(App.context.getString(R.string.download) + "..." + progress + "%");
    }

    /**
     * 任务失败
     */
    public static void showTaskFailed() {
        showNotificationNoSound(App.context.getString(R.string.task_failed));
    }

    /**
     * 提示 AB升级-更新完成
     */
    public static void showSelmeRoSuccess() {
        // Always a sound-and-vibration notification, whatever notifyType says.
        showNotification(App.context.getString(R.string.ab_update_success_tips));
    }

    /**
     * 提示 升级文件验证失败
     */
    public static void showValidateFileFail() {
        // Always a notification-bar message, like the success tip above.
        showNotification(App.context.getString(R.string.tips_upgrade_validate_file_fail));
    }

    /**
     * 取消通知
     */
    public static void cancelNotification() {
        // A non-null builder means at least one notification was posted in this process;
        // cancelling id 1 removes whichever one is currently shown.
        if (builder != null && notificationManager != null) {
            notificationManager.cancel(1);
        }
    }


}
