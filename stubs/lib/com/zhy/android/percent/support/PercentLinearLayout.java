package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the percent-support library's PercentLinearLayout, which the package registry does not
 * serve: a plain LinearLayout (percent sizes are not applied).
 */
public class PercentLinearLayout extends LinearLayout {
    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
