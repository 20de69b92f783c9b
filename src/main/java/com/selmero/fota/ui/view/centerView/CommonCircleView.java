/*
 * Draws a progress ring. onDraw paints a full track circle, then an arc clockwise from the top
 * that covers the progress percentage; setProgress clamps the value and redraws. A rotation
 * animation is loaded with setRotateAnim, started by startRotate only when none is attached, and
 * removed by stopRotate. The arc colour follows the enabled state.
 */
package com.selmero.fota.ui.view.centerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.rp.fota.R;

/**
 * The ring of the main screen: a track with the progress arc over it; it rotates while busy.
 */
public class CommonCircleView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;
    private Animation rotateAnim;

    public CommonCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes are 10 dp wide; e.g. at density 3 that is 30 px.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(getResources().getColor(R.color.ring_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        // Clamped to 0 to 100; e.g. 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setRotateAnim(int animRes) {
        rotateAnim = AnimationUtils.loadAnimation(getContext(), animRes);
    }

    public void startRotate() {
        // Does nothing until an animation is loaded or while one is attached, so repeated calls do
        // not restart the spin.
        if (rotateAnim != null && getAnimation() == null) {
            startAnimation(rotateAnim);
        }
    }

    public void stopRotate() {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the stroke plus the left padding so the stroke stays inside the view;
        // e.g. a 30 px stroke with no padding gives an inset of 15 px.
        float inset = trackPaint.getStrokeWidth() / 2 + getPaddingLeft();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(arcBounds, trackPaint);
        // Enabled uses the progress colour, and disabled uses the busy colour.
        progressPaint.setColor(getResources().getColor(isEnabled() ? R.color.ring_progress : R.color.ring_busy));
        // Starts at -90 degrees, the top, and sweeps 360 × progress / 100 degrees; e.g. 25 gives a
        // quarter ring.
        canvas.drawArc(arcBounds, -90, 360f * progress / 100, false, progressPaint);
    }
}
