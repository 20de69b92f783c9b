package com.selmero.fota.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selmero.fota.utils.ActivityStack;

/**
 * Keeps every screen in ActivityStack and tells whether it is in front (isShowing), which the
 * notices read before they pop up.
 */
public class BaseActivity extends AppCompatActivity {

    public boolean isShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this, getClass());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a notice that reads isShowing during the pause already
        // sees this screen as not in front.
        isShowing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves ActivityStack before the framework tears the screen down.
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
}
