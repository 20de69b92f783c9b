/*
 * Keeps a static registry of live activities keyed by class and kept in insertion order, so other
 * code can look one up, finish them all at once, or ask whether any is on screen. Each class holds
 * one slot, so adding a second activity of the same class replaces the first. isAnyShowing casts
 * every stored activity to BaseActivity, so anything registered must be a BaseActivity or that
 * call throws ClassCastException.
 */
package com.selmero.fota.utils;

import android.app.Activity;

import com.selmero.fota.ui.activity.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * activity栈 管理
 */

public class ActivityStack {
    public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<Class<?>, Activity>();


    public static void addActivity(Activity activity, Class<?> cls) {
        activities.put(cls, activity);
    }

    public static <T extends Activity> T getActivity(Class<T> cls) {
        return (T) activities.get(cls);
    }


    /**
     * Removal looks up by the activity's runtime class, and the containsValue guard stops an
     * activity that was already replaced by a newer one of its class from removing that newer one.
     */
    public static void removeActivity(Activity activity) {
        if (activities.containsValue(activity)) {
            activities.remove(activity.getClass());
        }
    }

    public static void finishAll() {
        if (activities != null && activities.size() > 0) {
            Iterator<Map.Entry<Class<?>, Activity>> iterator = activities
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Activity activity = (iterator.next()).getValue();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        // Clearing after the finish loop leaves the map empty, so later lookups return null
        // instead of finished activities.
        activities.clear();
    }

    /**
     * 是否有activity正在显示
     *
     * @return 是否有显示
     */
    public static boolean isAnyShowing() {
        for (Activity activity : activities.values()) {
            if (((BaseActivity) activity).isShowing) {
                return true;
            }
        }
        return false;
    }
}
