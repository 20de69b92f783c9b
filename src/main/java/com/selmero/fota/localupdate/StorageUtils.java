/*
 * Static helpers for the local update flow. One finds the root of the first public storage volume.
 * The other tells whether the battery charge is under a given percentage, using the sticky battery
 * broadcast.
 */
package com.selmero.fota.localupdate;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import java.io.File;

public class StorageUtils {

    /**
     * Returns the path of the first volume of type TYPE_PUBLIC, in the order StorageManager lists
     * them, or null when there is none.
     */
    public static File getExternalStorageRoot(final Context context) {
        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        for (VolumeInfo volume : storageManager.getVolumes()) {
            if (volume.getType() == VolumeInfo.TYPE_PUBLIC) {
                return volume.getPath();
            }
        }

        return null;
    }

    /**
     * @param context
     * @param level
     * @return battery level below level%
     */
    public static boolean isBatteryBelow(Context context, int level) {
        // Passing a null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Uses integer arithmetic. For example, level 34 with scale 100 gives 34, which is under
        // 35. Level 70 with scale 200 gives 35, which is not under 35. A missing level defaults to
        // 0 and counts as below any positive threshold.
        if (batteryLevel * 100 / scale < level) {
            return true;
        } else {
            return false;
        }
    }
}
