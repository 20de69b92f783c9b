/*
 * Parses two colours once at class load from the comma-separated CustomConfig.colorConfig: the
 * first entry is the background, the second the text colour.
 */
package com.selmero.fota.utils;

import android.graphics.Color;

import com.selmero.fota.data.local.CustomConfig;

public class ThemeColors {

    static String[] colorConfigs = CustomConfig.getInstance().colorConfig.split(",");

    public static int backgroundColor = Color.parseColor(colorConfigs[0]);
    public static int textColor = Color.parseColor(colorConfigs[1]);
}
