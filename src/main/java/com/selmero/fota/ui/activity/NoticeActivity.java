package com.selmero.fota.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmero.fota.NoticeContentBinding;
import com.selmero.fota.NoticeDialogBinding;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fota.mvvm.viewModel.NoticeViewModel;
import com.rp.fota.R;

/**
 * A notice over whatever is in front: "notice_type" 1 new version, 2 install prompt, 3 forced
 * install with countdown, 4 update done; "is_display_version_info" shows the release notes.
 */
public class NoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "notice_type" gives 0, which is none of the types 1 to 4.
        int noticeType = getIntent().getIntExtra("notice_type", 0);
        boolean displayVersionInfo = getIntent().getBooleanExtra("is_display_version_info", false);
        NoticeViewModel viewModel = new NoticeViewModel(getApplication(), new MainModel(getApplication()));
        viewModel.setNoticeType(noticeType);
        viewModel.isDisplayVersionInfo.set(displayVersionInfo);
        // The release-notes layout has only an ok button, and it just closes the notice.
        if (displayVersionInfo) {
            View root = getLayoutInflater().inflate(R.layout.notice_content, null);
            NoticeContentBinding content = new NoticeContentBinding(null, root);
            content.setViewModel(viewModel);
            content.okButton.setOnClickListener(v -> finish());
            setContentView(root);
        } else {
            View root = getLayoutInflater().inflate(R.layout.notice_dialog, null);
            NoticeDialogBinding dialog = new NoticeDialogBinding(null, root);
            dialog.setViewModel(viewModel);
            dialog.okButton.setOnClickListener(v -> {
                // A new version or an install prompt leads to the main screen, where the ring acts.
                if (noticeType == 1 || noticeType == 2) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
            });
            // Cancel closes the notice without opening the main screen, whatever the type.
            dialog.cancelButton.setOnClickListener(v -> finish());
            setContentView(root);
        }
        // Observed in both layouts, after the content is set.
        getLifecycle().addObserver(viewModel);
    }
}
