package com.selmero.iot_libs.engine.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.service.ClientTrigger;
import com.selmero.iot_libs.utils.SPFTool;

/**
 * The periodic check: an AlarmManager alarm that starts ClientTrigger once per check cycle. The
 * cycle (ms) comes from the server's policy, else from the params' default trigger cycle.
 */
public class CheckPeriod {

    private static final String TAG = "CheckPeriod";
    private static final String KEY_CHECK_PERIOD = "sp_check_period";
    private static final String KEY_NEXT_CHECK_TIME = "sp_next_check_time";

    /**
     * Keeps the server's check cycle for the next alarm; a cycle of 0 or less means none was given.
     */
    public static void setCheckPeriod(long cycle) {
        Logger.debug(TAG, "setCheckPeriod() " + cycle);
        SPFTool.putLong(KEY_CHECK_PERIOD, cycle);
    }

    /**
     * Sets the next alarm one cycle from now.
     */
    public static void resetPeriod() {
        // setAlarm also stores the time, so rebootAfterAlarm can set this same alarm again.
        setAlarm(System.currentTimeMillis() + getPeriod());
    }

    /**
     * Alarms do not survive a reboot: sets the one that was due again, or one cycle from now when
     * its time has passed.
     */
    public static void rebootAfterAlarm() {
        long next = SPFTool.getLong(KEY_NEXT_CHECK_TIME, 0L);
        // A stored 0 (never set) and a time already past both give one cycle from now.
        if (next <= System.currentTimeMillis()) {
            next = System.currentTimeMillis() + getPeriod();
        }
        setAlarm(next);
    }

    private static long getPeriod() {
        long period = SPFTool.getLong(KEY_CHECK_PERIOD, 0L);
        // 0 or less means the server gave no cycle; for example, setCheckPeriod(0) falls back to
        // the params' default.
        if (period <= 0) {
            period = OtaAgentPolicy.getParamsController().getParams().clientDefaultTriggerCycle;
        }
        return period;
    }

    private static void setAlarm(long time) {
        Context context = OtaAgentPolicy.sCx;
        // The time is stored before the alarm is set, so it outlasts a reboot.
        SPFTool.putLong(KEY_NEXT_CHECK_TIME, time);
        // The same request code and Intent give the same PendingIntent, so each call replaces the
        // pending alarm instead of adding one.
        PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, ClientTrigger.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
        Logger.debug(TAG, "setAlarm() next check at " + time);
    }
}
