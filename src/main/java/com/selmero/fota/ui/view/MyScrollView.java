/*
 * A ScrollView that caps its own measured height at a fraction of the display height. Width
 * measurement is passed to the normal ScrollView logic unchanged.
 */
package com.selmero.fota.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private Context context;

    public MyScrollView(Context context) {
        super(context);
        setContext(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * 高度最多为屏幕高度的40%
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {

            // The cast needs the view's context to be an Activity. With any other context the
            // exception is caught, the parent's height spec passes through unchanged, and no cap
            // applies.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // This replaces the parent's height spec rather than combining with it. On a
            // 1920-pixel-tall display it gives AT_MOST 768, so shorter content wraps and taller
            // content scrolls.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (dm.heightPixels * 0.4), View.MeasureSpec.AT_MOST);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
