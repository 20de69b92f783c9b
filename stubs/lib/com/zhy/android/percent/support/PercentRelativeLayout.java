package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the percent-support library's PercentRelativeLayout, which the package registry does not
 * serve: a plain RelativeLayout (percent sizes are not applied).
 */
public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
