/*
 * Draws a two-state switch and flips it on each click. performClick toggles the state before the
 * normal click handling, and setChecked invalidates the view so that onDraw paints the track
 * colour and thumb position from the current state.
 */
package com.selmero.fota.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rp.fota.R;

/**
 * An on/off switch: a rounded track, green when on and grey when off, with the thumb at that end.
 */
public class SwitchButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean checked;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made clickable so that taps reach performClick.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggles before calling super, so click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        bounds.set(0, 0, getWidth(), h);
        paint.setColor(getResources().getColor(checked ? R.color.switch_on : R.color.switch_off));
        canvas.drawRoundRect(bounds, h / 2, h / 2, paint);
        paint.setColor(getResources().getColor(R.color.switch_thumb));
        float cx = checked ? getWidth() - h / 2 : h / 2;
        // The thumb centre sits h/2 from the chosen end, and its radius is h/2 less 3 dp; e.g. h =
        // 60 px at density 2 gives a radius of 24 px.
        canvas.drawCircle(cx, h / 2, h / 2 - 3 * getResources().getDisplayMetrics().density, paint);
    }
}
