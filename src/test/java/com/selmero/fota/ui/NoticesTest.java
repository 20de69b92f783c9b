/*
 * Checks how update tips are shown. With the default notifyType, showNotifyTips posts a
 * notification. With the field set to "dialog", it starts NoticeActivity instead, but only while
 * the tips switch on the main screen is on. The field sits on the CustomConfig singleton, so the
 * finally block puts back "notification".
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selmero.fota.data.local.CustomConfig;
import com.selmero.fota.ui.activity.NoticeActivity;
import com.selmero.fota.utils.NotifyUtils;
import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Notices as notification or NoticeActivity, and the tips switch.
 */
public class NoticesTest extends MainScreenTest {

    @Test
    public void noticesFollowNotifyTypeAndStopWithTheTipsSwitch() throws Exception {
        start();
        NotifyUtils.showNotifyTips();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted under the default type.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The value is set by reflection and restored in the finally block below.
        ReflectionHelpers.setField(CustomConfig.getInstance(), "notifyType", "dialog");
        try {
            tap(R.id.btn_tips);
            // After the tap, the button offers to turn tips back on, so tips are now off.
            assertEquals("Turn on update tips", text(R.id.btn_tips));
            main.pause();
            NotifyUtils.showNotifyTips();
            // While tips are off, showing the tips starts no activity.
            assertNull(shadowOf(app()).getNextStartedActivity());
            main.resume();
            // A second tap turns tips back on before the notice is shown again.
            tap(R.id.btn_tips);
            main.pause();
            NotifyUtils.showNotifyTips();
            Intent notice = shadowOf(app()).getNextStartedActivity();
            assertEquals(new ComponentName(app(), NoticeActivity.class), notice.getComponent());
            // Builds the notice from the very intent that was started, so it gets the same extras.
            NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
            idle();
            // texts() joins every TextView's text in the window, so the tips string must appear
            // somewhere in it.
            assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.notify_tips)));
        } finally {
            ReflectionHelpers.setField(CustomConfig.getInstance(), "notifyType", "notification");
        }
    }
}
