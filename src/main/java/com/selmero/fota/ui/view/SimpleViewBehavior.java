/*
 * Drives a CoordinatorLayout child from one anchor view. Each time the anchor moves or resizes,
 * its change along one chosen property becomes a progress from 0 to 1. The child is then moved,
 * scaled, faded, recolored and rotated toward XML-given targets by that fraction, or an XML
 * animation is sampled at that point. The starting geometry of child and anchor is captured once,
 * on the first dependency change, and every later progress is measured against that snapshot.
 * Integer.MAX_VALUE and Float.MAX_VALUE mark an attribute that was not set, and unset targets are
 * skipped.
 */
package com.selmero.fota.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.rp.fota.R;

import java.util.List;

/**
 * 根据依赖view的变化进度，改变子view的位移、缩放、透明度、背景色和旋转
 */
public class SimpleViewBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Selects the measured anchor property: 0 height, 1 width, 2 X, 3 Y (the default). Any other
     * value keeps progress at 0.
     */
    private int anchorId = 0;
    private int anchorMode = 3;
    private int animationResId = 0;

    /**
     * End values for the anchor, read from the svb_dependTarget attributes. Progress reaches 1
     * when the anchor's chosen property has moved this far from its start.
     */
    private int targetX;
    private int targetY;
    private int targetWidth;
    private int targetHeight;
    /**
     * End values for the child itself. Each stays at the MAX_VALUE sentinel when its attribute is
     * absent, and applyProgress then leaves that property alone.
     */
    private int translateXTarget;
    private int translateYTarget;
    private int scaleWidth;
    private int scaleHeight;
    private int targetBackgroundColor;
    private float targetAlpha;
    private float targetRotationX;
    private float targetRotationY;

    /**
     * Snapshot written by captureInitialState; all later interpolation starts from these values.
     */
    private int dependencyX;
    private int dependencyY;
    private int dependencyWidth;
    private int dependencyHeight;
    private int childX;
    private int childY;
    private int childWidth;
    private int childHeight;
    private float startAlpha;
    private float startRotationX;
    private float startRotationY;
    private int startBackgroundColor;
    private Animation animation;

    /**
     * Stays false until the first onDependentViewChanged, so onLayoutChild does nothing before a
     * snapshot exists.
     */
    private boolean initialized;

    public SimpleViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleViewBehavior);
        anchorId = a.getResourceId(R.styleable.SimpleViewBehavior_svb_dependOn, anchorId);
        anchorMode = a.getInt(R.styleable.SimpleViewBehavior_svb_dependType, anchorMode);

        targetX = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_dependTargetX, Integer.MAX_VALUE);
        targetY = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_dependTargetY, Integer.MAX_VALUE);
        targetWidth = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_dependTargetWidth, Integer.MAX_VALUE);
        targetHeight = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_dependTargetHeight, Integer.MAX_VALUE);

        translateXTarget = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_targetX, Integer.MAX_VALUE);
        translateYTarget = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_targetY, Integer.MAX_VALUE);
        scaleWidth = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_targetWidth, Integer.MAX_VALUE);
        scaleHeight = a.getDimensionPixelOffset(R.styleable.SimpleViewBehavior_svb_targetHeight, Integer.MAX_VALUE);
        targetBackgroundColor = a.getColor(R.styleable.SimpleViewBehavior_svb_targetBackgroundColor, Integer.MAX_VALUE);
        targetAlpha = a.getFloat(R.styleable.SimpleViewBehavior_svb_targetAlpha, Float.MAX_VALUE);
        targetRotationX = a.getFloat(R.styleable.SimpleViewBehavior_svb_targetRotateX, Float.MAX_VALUE);
        targetRotationY = a.getFloat(R.styleable.SimpleViewBehavior_svb_targetRotateY, Float.MAX_VALUE);
        animationResId = a.getResourceId(R.styleable.SimpleViewBehavior_svb_animation, animationResId);

        a.recycle();
    }

    private void captureInitialState(CoordinatorLayout parent, View child, View dependency) {
        dependencyX = (int) dependency.getX();
        dependencyY = (int) dependency.getY();
        dependencyWidth = dependency.getWidth();
        dependencyHeight = dependency.getHeight();
        childX = (int) child.getX();
        childY = (int) child.getY();
        childWidth = child.getWidth();
        childHeight = child.getHeight();
        startAlpha = child.getAlpha();
        startRotationX = child.getRotationX();
        startRotationY = child.getRotationY();

        // With no explicit Y target and an AppBarLayout anchor, the end becomes the bar's total
        // scroll range. The bar's Y goes negative as it collapses, but the absolute difference
        // still grows: start 0, Y -100 and range 300 give progress 0.33.
        if (targetY == Integer.MAX_VALUE && dependency instanceof AppBarLayout) {
            AppBarLayout appBar = (AppBarLayout) dependency;
            targetY = appBar.getTotalScrollRange();
        }
        Drawable bg = child.getBackground();
        // Any other background type leaves startBackgroundColor at 0, which turns off color
        // interpolation in applyProgress.
        if (bg instanceof ColorDrawable) {
            startBackgroundColor = ((ColorDrawable) bg).getColor();
        }
        if (animationResId != 0) {
            animation = AnimationUtils.loadAnimation(child.getContext(), animationResId);
            // The animation is loaded once and sized with the child and parent dimensions, so
            // relative values in the animation resource can resolve.
            animation.initialize(child.getWidth(), child.getHeight(),
                    parent.getWidth(), parent.getHeight());
        }

        // Shifts the Y target down by the status bar height when the parent fits system windows.
        // Because this method runs only once, the shift is added only once.
        if (Build.VERSION.SDK_INT > 16 && parent.getFitsSystemWindows() && translateYTarget != Integer.MAX_VALUE) {
            translateYTarget += getStatusBarHeight(parent.getContext());
        }
        initialized = true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only the view whose id matches svb_dependOn is treated as the anchor.
        return dependency.getId() == anchorId;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The snapshot is taken lazily here because at construction time neither view has been
        // laid out.
        if (!initialized) {
            captureInitialState(parent, child, dependency);
        }
        updateFromDependency(child, dependency);
        // False tells CoordinatorLayout that the child's layout position was not changed. All
        // effects go through translation, scale, alpha, rotation or an applied animation.
        return false;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed,
                                  int parentHeightMeasureSpec, int heightUsed) {
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Reapplies the current progress after the default layout places the child, so the
        // transforms survive relayouts. The anchor is taken as the first dependency the parent
        // reports.
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        if (initialized) {
            List<View> dependencies = parent.getDependencies(child);
            View dependency = dependencies.get(0);
            updateFromDependency(child, dependency);
        }
        return handled;
    }

    public void updateFromDependency(View child, View dependency) {
        float start = 0, end = 0, current = 0;
        switch (anchorMode) {
            case 2: // X
                start = dependencyX;
                current = dependency.getX();
                end = targetX;
                break;
            case 3: // Y
                start = dependencyY;
                current = dependency.getY();
                end = targetY;
                break;
            case 1: // 宽度
                start = dependencyWidth;
                current = dependency.getWidth();
                end = targetWidth;
                break;
            case 0: // 高度
                start = dependencyHeight;
                current = dependency.getHeight();
                end = targetHeight;
                break;
            default:
                end = Integer.MAX_VALUE;
                break;
        }

        float progress = 0.0f;
        // Comparing the float end with Integer.MAX_VALUE works because the sentinel converts to
        // the same float on both sides. The absolute values count movement in either direction as
        // progress, and overshooting the end is clamped to 1.
        if (end != Integer.MAX_VALUE && end != start) {
            // Example: start Y 0, target 200, current 50 gives 0.25. When end equals start there is
            // no range, and progress stays 0.
            progress = Math.abs(current - start) / Math.abs(end - start);
            if (progress > 1.0f) {
                progress = 1.0f;
            }
        }
        applyProgress(child, progress);
    }

    public void applyProgress(View child, float progress) {
        if (animation == null) {
            float x = 0, y = 0;
            if (translateXTarget != Integer.MAX_VALUE) {
                // Translation is the remaining distance from the captured position, times
                // progress. Child X 40, target 200 and progress 0.5 give 80.
                x = (translateXTarget - childX) * progress;
            }
            if (translateYTarget != Integer.MAX_VALUE) {
                y = (translateYTarget - childY) * progress;
            }
            // If only one scale target is set, the other side keeps its captured size.
            if (scaleWidth != Integer.MAX_VALUE || scaleHeight != Integer.MAX_VALUE) {
                int endWidth = scaleWidth != Integer.MAX_VALUE ? scaleWidth : childWidth;
                int endHeight = scaleHeight != Integer.MAX_VALUE ? scaleHeight : childHeight;
                child.setScaleX(lerpScale(childWidth, endWidth, progress));
                child.setScaleY(lerpScale(childHeight, endHeight, progress));

                // Scaling happens around the view's pivot. With the default centered pivot, the
                // edges move inward by half the size change, and subtracting that half keeps the
                // top-left corner on the translation path. Width 100 shrinking to 50 at progress 1
                // gives scale 0.5 and reduces x by 25.
                float actualWidth = lerp(childWidth, endWidth, progress);
                float actualHeight = lerp(childHeight, endHeight, progress);
                x -= (childWidth - actualWidth) / 2.0f;
                y -= (childHeight - actualHeight) / 2.0f;
            }
            child.setTranslationX(x);
            child.setTranslationY(y);
            if (targetAlpha != Float.MAX_VALUE) {
                child.setAlpha(lerp(startAlpha, targetAlpha, progress));
            }
            // Color is interpolated only when both ends are known. A start of 0 also covers
            // backgrounds that were not a ColorDrawable.
            if (targetBackgroundColor != Integer.MAX_VALUE && startBackgroundColor != 0) {
                child.setBackgroundColor(interpolateColor(startBackgroundColor, targetBackgroundColor, progress));
            }
            if (targetRotationX != Float.MAX_VALUE) {
                child.setRotationX(lerp(startRotationX, targetRotationX, progress));
            }
            if (targetRotationY != Float.MAX_VALUE) {
                child.setRotationY(lerp(startRotationY, targetRotationY, progress));
            }
        } else {
            // Maps progress onto a 100 ms timeline starting at 0, whatever the resource's own
            // duration. Progress 0.3 samples the animation at 30 ms.
            animation.setStartTime(0);
            animation.restrictDuration(100);
            Transformation transformation = new Transformation();
            animation.getTransformation((long) (100 * progress), transformation);
            // The sampled frame is wrapped in a zero-length, fill-after animation, so the child
            // holds exactly that frame until the next progress update replaces it.
            Animation transformationAnimation = new TransformationAnimation(transformation);
            child.startAnimation(transformationAnimation);
        }
        child.requestLayout();
    }

    public static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    public static float lerpScale(float startSize, float endSize, float progress) {
        float value = lerp(startSize, endSize, progress);
        // Returns the interpolated size as a ratio of the start size, which is what setScaleX and
        // setScaleY expect. Going from 100 to 50 at progress 0.5 gives 75/100 = 0.75.
        return value / startSize;
    }

    /**
     * Interpolates each ARGB channel separately and truncates toward zero. A red channel going
     * from 0 to 255 at 0.5 gives 0 + (int) 127.5 = 127.
     */
    public static int interpolateColor(int color1, int color2, float amount) {
        int a1 = (color1 >> 24) & 0xff;
        int r1 = (color1 >> 16) & 0xff;
        int g1 = (color1 >> 8) & 0xff;
        int b1 = color1 & 0xff;

        int a2 = (color2 >> 24) & 0xff;
        int r2 = (color2 >> 16) & 0xff;
        int g2 = (color2 >> 8) & 0xff;
        int b2 = color2 & 0xff;

        int a = a1 + (int) ((a2 - a1) * amount);
        int r = r1 + (int) ((r2 - r1) * amount);
        int g = g1 + (int) ((g2 - g1) * amount);
        int b = b1 + (int) ((b2 - b1) * amount);

        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If the system does not
        // expose it, 0 is returned and no shift is applied.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A zero-duration animation that replays one fixed Transformation; fill-after keeps it applied
     * after the animation ends.
     */
    private static class TransformationAnimation extends Animation {
        private Transformation transformation;

        public TransformationAnimation(Transformation transformation) {
            this.transformation = transformation;
            setDuration(0);
            setFillAfter(true);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Composing onto t merges the stored matrix and alpha into the frame the system is
            // building.
            t.compose(transformation);

            super.applyTransformation(interpolatedTime, t);
        }
    }
}
