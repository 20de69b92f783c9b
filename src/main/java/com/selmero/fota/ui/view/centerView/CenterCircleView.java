/*
 * Shows the central update control: a progress ring, an arrow icon, a percent label and a status
 * line, driven by data-binding adapters for an OTA status and a progress value. The child views
 * and the last bound status live in static fields. So the static methods act on whichever instance
 * inflated last, and onFinishInflate must have run. setStatus maps each status to a screen state,
 * and refreshStatus turns that state into one updateViews call. setProgress then fills the ring
 * and label by comparing the live status with the last bound one.
 */
package com.selmero.fota.ui.view.centerView;

import android.content.Context;
import android.databinding.BindingAdapter;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmero.log.Logger;
import com.selmero.fota.data.local.Counters;
import com.selmero.fota.engine.InitTask;
import com.selmero.fota.gloable.App;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.rp.fota.R;

/**
 * 中间ui
 */
public class CenterCircleView extends RelativeLayout {

    private static final String TAG = "CenterCircleView";

    /**
     * These are static so the binding adapters can reach them. Each inflation overwrites them with
     * the newest instance's views.
     */
    static CommonCircleView circleView;
    static ImageView arrowImage;
    static TextView progressText;
    static TextView detailText;

    /**
     * The last status passed to setStatus. setProgress compares it with the live status to tell
     * whether the screen has already switched.
     */
    private static OtaStatus currentStatus = OtaStatus.IDLE;

    public CenterCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflates the layout into this view itself, then wires the children. The ring starts
        // tagged with tag_check_id, matching the check-version screen.
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_circle, this);
        circleView = findViewById(R.id.view_circle);
        circleView.setTag(R.id.tag_check_id);
        arrowImage = findViewById(R.id.image_arrow);
        progressText = findViewById(R.id.tv_progress);
        detailText = findViewById(R.id.tv_update_state_detail);
        circleView.setRotateAnim(R.anim.iot_rotate);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
        // Forwards the listener to the ring too, since a clickable ring receives its own taps.
        // updateViews swaps the ring's tag among the tag ids, so a shared listener can read it to
        // tell which action a tap means.
        circleView.setOnClickListener(l);
    }

    /**
     * 界面状态
     */
    @BindingAdapter("status")
    public static void setStatus(View view, OtaStatus status) {
        Logger.log(TAG, "setStatus() :" + status);
        // A null status is ignored before currentStatus is written, so the last real status is
        // kept.
        if (status == null) {
            return;
        }
        currentStatus = status;
        switch (status) {
            case IDLE:
                // 空闲状态，比如一开始是这个状态，但进度还没恢复
                refreshStatus(CenterCircleView.STATE_QUERY_NEW_VERSION);
                break;

            case CHECKING:
                // 查询中
                refreshStatus(CenterCircleView.STATE_CHECKING);
                break;

            case CHECK_NEW_VERSION:
                // 检测到新版本
                refreshStatus(CenterCircleView.STATE_NEW_VERSION_READY);
                break;

            // A paused download shows the same screen as a newly found version, offering the
            // download again; a failed download does the same.
            case DOWNLOAD_PAUSE:
                // 下载暂停
                refreshStatus(CenterCircleView.STATE_NEW_VERSION_READY);
                break;

            case DOWNLOADING:
                // 下载中
                refreshStatus(CenterCircleView.STATE_DOWNLOADING);
                break;

            case DOWNLOAD_FINISHED:
                // 下载完毕
                refreshStatus(CenterCircleView.STATE_DLPKG_COMPLETE);
                break;

            case DOWNLOAD_FAILED:
                // 下载失败
                refreshStatus(CenterCircleView.STATE_NEW_VERSION_READY);
                break;

            // Reuses the download-complete screen, so the upgrade can be started again.
            case UPGRADE_PAUSE:
                // 升级暂停
                refreshStatus(CenterCircleView.STATE_DLPKG_COMPLETE);
                break;

            case UPGRADING:
                // 更新中
                refreshStatus(CenterCircleView.STATE_UPGRADE_ING);
                break;

            case UPGRADE_SUCCESS:
                // 更新完成
                refreshStatus(CenterCircleView.STATE_UPGRADE_SUCCESS);
                break;

            case NEED_REBOOT:
                // 需要重启
                refreshStatus(CenterCircleView.STATE_NEED_REBOOT);
                break;

            case UPGRADE_FAIL:
                refreshStatus(CenterCircleView.STATE_UPGRADE_ERROR);
                break;
        }
    }

    /**
     * 根据当前升级状态更新进度
     *
     * @param progress 进度
     */
    @BindingAdapter("progress")
    public static void setProgress(View view, int progress) {
        // Progress updates are dropped until initialization completes, matching refreshStatus.
        if(!InitTask.isInitCompleted()){
            Logger.log(TAG,"Init not completed");
            return;
        }
        // Branches on the live status from OtaStatusMgr, not on currentStatus. The two differ when
        // a progress event arrives before the matching status binding.
        OtaStatus otaStatus = OtaStatusMgr.getInstance().getCurStatus();
        Logger.log(TAG, "ota status: " + otaStatus.name() + ", progress: " + progress);
        Logger.log(TAG, "otaStatusTemp: " + currentStatus.name() + ", progress: " + progress);
        switch (otaStatus) {
            case IDLE: // 空闲状态，比如一开始是这个状态，但进度还没恢复
                // 更新中的空闲要显示0%
                if (currentStatus == OtaStatus.UPGRADING) {
                    progressText.setText("0%");
                }
                circleView.setProgress(0);
                break;

            case CHECKING: // 查询中
                if (currentStatus == OtaStatus.IDLE) {
                    circleView.setProgress(0);
                } else {
                    circleView.setProgress(10);
                }
                break;

            case CHECK_NEW_VERSION: // 检测到新版本
            case DOWNLOAD_FINISHED: // 下载完毕
                // 更新中的过渡
                if (currentStatus == OtaStatus.UPGRADING || currentStatus == OtaStatus.DOWNLOADING) {
                    progressText.setText("0%");
                    circleView.setProgress(0);
                } else {
                    circleView.setProgress(100);
                }
                break;

            case UPGRADING: // 更新中
                int secondary = progress;
                // A missing or zero progress falls back to the stored counter. With progress 0 and
                // Counters.upgradeProgress 42 the label shows 42%; if the counter is also 0 or
                // less, 0% is shown.
                if (secondary <= 0) {
                    if (Counters.upgradeProgress > 0) {
                        secondary = Counters.upgradeProgress;
                    } else {
                        secondary = 0;
                    }
                }
                progressText.setText(secondary + "%");
                circleView.setProgress(secondary);
                break;

            case DOWNLOADING: // 下载中
                int primary = progress;
                if (primary <= 0) {
                    if (Counters.downloadProgress > 0) {
                        primary = Counters.downloadProgress;
                    } else {
                        primary = 0;
                    }
                }

                // 下载中的空闲要显示0%
                if (currentStatus != OtaStatus.DOWNLOADING) {
                    // For example, a live DOWNLOADING status while the bound status is still
                    // CHECK_NEW_VERSION shows 0%, whatever the incoming progress says.
                    primary = 0;
                }
                progressText.setText(primary + "%");
                circleView.setProgress(primary);
                break;

            case DOWNLOAD_PAUSE: // 下载暂停
                progressText.setText("0%");
                circleView.setProgress(0);
                break;

            case UPGRADE_PAUSE: // 升级暂停
            case DOWNLOAD_FAILED: // 下载失败
            case UPGRADE_FAIL: // 升级失败
            case UPGRADE_SUCCESS: // 升级成功
            case NEED_REBOOT: // 需要重启
                // These end and pause states show a full ring; the label and status text come from
                // refreshStatus.
                circleView.setProgress(100);
                break;

            default:
                // Only statuses not listed above reach this branch, and they get a 10% ring.
                circleView.setProgress(10);
                break;

        }
    }


    /**
     * Screen-state codes for refreshStatus. The values are not contiguous and 4 is not used, so
     * switches must name the constants rather than rely on order. STATE_CHECKING is private, so
     * outside callers cannot request it directly.
     */
    public final static int STATE_QUERY_LOCAL_VERSION = 0;          //获取本地当前版本信息
    public final static int STATE_QUERY_NEW_VERSION = 1;            //查询新版本
    public final static int STATE_NEW_VERSION_READY = 2;            //检测到新的版本
    public final static int STATE_DOWNLOADING = 3;                  //下载中
    public final static int STATE_CANCEL_DOWNLOAD = 7;              //点击下载暂停
    private static final int STATE_CHECKING = 6;                    //查询中
    public final static int STATE_DLPKG_COMPLETE = 5;               //下载完成
    public final static int STATE_UPGRADE = 8;                      //升级中
    public final static int STATE_FAILED_DOWNLOAD = 9;              //下载失败
    public final static int STATE_UPGRADE_ERROR = 10;              //升级失败
    public final static int STATE_UPGRADE_ING = 11;             //升级中-selmero 有下载进度
    public final static int STATE_UPGRADE_SUCCESS = 12;         //更新完成
    public final static int STATE_NEED_REBOOT = 13;             //需要重启完成


    public static void refreshStatus(int state) {
        if(!InitTask.isInitCompleted()){
            Logger.log(TAG,"Init not completed");
            return;
        }
        switch (state) {
            case STATE_QUERY_LOCAL_VERSION:
                Logger.log(TAG, "refreshStatus() STATE_QUERY_LOCAL_VERSION");
                // Argument order for each call is: enabled, ring progress, spin, arrow visibility,
                // arrow angle, status text, percent-label visibility, and ring tag.
                updateViews(false, 10, true, View.INVISIBLE,
                        0, App.appContext.getString(R.string.tips_fota_loading), View.GONE, null);
                break;

            case STATE_DOWNLOADING:
                Logger.log(TAG, "refreshStatus() STATE_DOWNLOADING");
                // Progress -1 leaves the ring untouched, so setProgress alone drives it during the
                // download. The status text is cleared and the percent label is shown.
                updateViews(false, -1, false, View.GONE,
                        0, null, View.VISIBLE, null);
                break;

            case STATE_DLPKG_COMPLETE:
                Logger.log(TAG, "refreshStatus() STATE_DLPKG_COMPLETE");
                updateViews(true, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.click_update), View.GONE, R.id.tag_update_now_id);
                break;

            case STATE_NEW_VERSION_READY:
                Logger.log(TAG, "refreshStatus() STATE_NEW_VERSION_READY");
                // This is the only state that turns the arrow, by 180 degrees. Every other call
                // passes 0, so leaving this state resets the arrow.
                updateViews(true, 100, false, View.VISIBLE,
                        180, App.appContext.getString(R.string.download), View.GONE, R.id.tag_download_id);
                break;

            case STATE_CHECKING:
                Logger.log(TAG, "refreshStatus() STATE_CHECKING");
                updateViews(false, 10, true, View.INVISIBLE,
                        0, App.appContext.getString(R.string.checking), View.GONE, null);
                break;


            case STATE_QUERY_NEW_VERSION:
            // An upgrade error falls back to the check-version screen, with the same tag as a
            // fresh query.
            case STATE_UPGRADE_ERROR:
                Logger.log(TAG, "refreshStatus() STATE_QUERY_NEW_VERSION");
                updateViews(true, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.check_version), View.GONE, R.id.tag_check_id);
                break;

            case STATE_UPGRADE_ING:
            case STATE_UPGRADE:
                Logger.log(TAG, "refreshStatus() STATE_UPGRADE");
                // When OtaDeviceUtils.isSelmeRoEnabled is true, the ring keeps its value and the
                // percent label shows real progress. Otherwise a spinning ring fixed at 20 is
                // shown instead.
                if (OtaDeviceUtils.isSelmeRoEnabled()) {
                    updateViews(false, -1, false, View.INVISIBLE,
                            0, App.appContext.getString(R.string.updating), View.VISIBLE, null);
                } else {
                    updateViews(false, 20, true, View.INVISIBLE,
                            0, App.appContext.getString(R.string.updating), View.GONE, null);
                }
                break;

            case STATE_CANCEL_DOWNLOAD:
                Logger.log(TAG, "refreshStatus() STATE_CANCEL_DOWNLOAD");
                updateViews(false, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.check_version), View.GONE, R.id.tag_check_id);
                break;

            case STATE_FAILED_DOWNLOAD:
                Logger.log(TAG, "refreshStatus() STATE_FAILED_DOWNLOAD");
                updateViews(true, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.check_version), View.GONE, R.id.tag_check_id);
                break;

            case STATE_UPGRADE_SUCCESS:
                Logger.log(TAG, "refreshStatus() STATE_UPGRADE_SUCCESS");

                updateViews(true, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.click_reboot), View.GONE, R.id.tag_reboot_id);
                break;

            case STATE_NEED_REBOOT:
                Logger.log(TAG, "refreshStatus() STATE_NEED_REBOOT");

                updateViews(true, 100, false, View.VISIBLE,
                        0, App.appContext.getString(R.string.click_reboot), View.INVISIBLE, R.id.tag_reboot_id);
                // Also asks the MainActivity held by ActivityStack, if there is one, to open its
                // dialog. Without that activity only the views change.
                MainActivity activity = ActivityStack.getActivity(MainActivity.class);
                if (activity != null) {
                    activity.createChooseSelmeroDialog();
                }
                break;
        }
    }


    /**
     * 更新中的状态
     */
    public void showUpgrading() {
        // Unlike refreshStatus, these instance helpers have no initialization check, though they
        // write the same static views.
        Logger.log(TAG, "showUpgrading()");
        updateViews(false, 10, true, View.INVISIBLE,
                0, App.appContext.getString(R.string.updating), View.GONE, null);
    }

    /**
     * 下载准备中的状态
     */
    public void showDownloadPrepare() {
        Logger.log(TAG, "show Download Prepare");
        updateViews(false, 10, true, View.INVISIBLE,
                0, App.appContext.getString(R.string.download_prepare), View.GONE, null);
    }

    /**
     * 显示查询本地版本信息
     */
    public void showQueryLocalInfo() {
        Logger.log(TAG, "show Query Local Info");
        // Sets the ring to 0 without spinning, unlike the spinning 10% that refreshStatus uses for
        // its loading state.
        updateViews(false, 0, false, View.INVISIBLE,
                0, App.appContext.getString(R.string.tips_fota_loading), View.GONE, null);
    }


    /**
     * 根据状态更新试图
     *
     * @param enabled              是否启用
     * @param progress             进度
     * @param animate              是否显示动画
     * @param arrowVisibility      箭头是否显示
     * @param arrowImageStartAngle 箭头旋转角度
     * @param detailStr            提示文字
     * @param progressVisibility   进度条是否显示
     * @param nextTagId            点击时对应的tag
     */
    public static void updateViews(boolean enabled, int progress, boolean animate, int arrowVisibility,
                                   int arrowImageStartAngle, @Nullable String detailStr,
                                   int progressVisibility, @Nullable Integer nextTagId) {
        // Enabled and clickable follow the same flag, so disabled states also ignore taps.
        circleView.setEnabled(enabled);
        circleView.setClickable(enabled);
        if (progress >= 0) {
            circleView.setProgress(progress);
        }
        // A null tag clears the previous action, so a tap in a busy state carries no tag.
        circleView.setTag(nextTagId);
        if (animate) {
            circleView.startRotate();
        } else {
            circleView.stopRotate();
        }
        arrowImage.setVisibility(arrowVisibility);
        // The angle is absolute, not added to the current rotation.
        arrowImage.setRotation(arrowImageStartAngle);
        progressText.setVisibility(progressVisibility);
        // A null text leaves the status line empty.
        detailText.setText(detailStr);
    }

    /**
     * 重新设置进度为0
     */
    public void resetProgress() {
        // Touches only the ring; the percent label keeps its last text.
        circleView.setProgress(0);
    }
}
