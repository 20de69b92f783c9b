/*
 * Prepares the update notice screen: onStart injects versionInfo once through FotaInjector, then
 * init fills the bound fields for the notice type given earlier through setNoticeType. Types 1, 2
 * and 4 set fixed text and button flags. Type 3 runs a ten-second countdown that closes every
 * activity on ActivityStack, and any other type logs an error and closes them at once. onDestroy
 * clears the injected field and stops the countdown.
 */
package com.selmero.fota.mvvm.viewModel;

import android.app.Application;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.fota.mvvm.BaseViewModel;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fotainject.FotaInject;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.sdk_annotation.Inject;
import com.rp.fota.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class NoticeViewModel extends BaseViewModel<MainModel> {
    private static final String TAG = "NoticeViewModel";

    public static final String RELEASE_VERSION_INFO_KEY = "release_version_info";

    public final ObservableField<String> tipsContent = new ObservableField<>();
    public final ObservableBoolean isForce = new ObservableBoolean();
    public final ObservableBoolean isChooseBtn = new ObservableBoolean();
    public final ObservableField<String> releaseNote = new ObservableField<>();
    public final ObservableBoolean isDisplayVersionInfo = new ObservableBoolean();

    /**
     * Package-private, so NoticeViewModel$$FotaInject in the same package can assign it. It stays
     * null until onStart has injected it.
     */
    @Inject
    VersionInfo versionInfo;

    /**
     * Stays 0 until setNoticeType is called. Type 0 falls to the default branch of init, which
     * finishes all activities, so setNoticeType has to come before onStart.
     */
    private int mNoticeType;
    private Disposable countdown;

    public NoticeViewModel(Application application, MainModel model) {
        super(application, model);
    }

    public void init() {
        // Uses the release note in the current language when there is one, otherwise the copy
        // stored under RELEASE_VERSION_INFO_KEY. When versionInfo is null, releaseNote is left
        // unchanged.
        if (versionInfo != null) {
            String content = versionInfo.getReleaseNoteByCurrentLanguage();
            releaseNote.set(TextUtils.isEmpty(content) ? SPFTool.getString(RELEASE_VERSION_INFO_KEY, "") : content);
        }
        switch (mNoticeType) {
            case 1:
                isForce.set(false);
                isChooseBtn.set(true);
                tipsContent.set(getApplication().getString(R.string.notify_tips));
                break;
            case 2:
                //强行升级为false
                isForce.set(false);
                isChooseBtn.set(true);
                tipsContent.set(getApplication().getString(R.string.tips_update_normal));
                break;
            case 3:
                isForce.set(true);
                String prompt = getApplication().getString(R.string.tips_update_prompt);
                //10秒
                countdown = Observable.intervalRange(1, 10, 0, 1000, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(tick -> {
                            // tick runs from 1 to 10, so the text shows 9 down to 0, and the
                            // activities close at the 0 tick.
                            String content = prompt + " " + (10 - tick);
                            tipsContent.set(content);
                            if (10 - tick <= 0) {
                                //如果到时间，结束 finish;
                                ActivityStack.finishAll();
                            }
                        });
                break;
            case 4:
                isForce.set(false);
                isChooseBtn.set(false);
                tipsContent.set(getApplication().getString(R.string.update_success));
                break;
            default:
                Logger.error(TAG, "状态异常");
                ActivityStack.finishAll();
                break;
        }
    }

    private FotaInject inject;

    @Override
    public void onStart() {
        Logger.info(TAG, "onStart() ====================");
        // Injection happens only on the first start, while init runs on every start and so
        // refreshes the fields each time.
        if (inject == null) {
            inject = FotaInjector.inject(this);
        }
        init();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy() -----------------------");
        if (inject != null) {
            inject.unInject();
        }
        // Disposing stops a running type 3 countdown, so it cannot finish the activities after
        // this view model is destroyed.
        if (countdown != null) {
            countdown.dispose();
        }
    }

    public void setNoticeType(int noticeType) {
        mNoticeType = noticeType;
    }
}
