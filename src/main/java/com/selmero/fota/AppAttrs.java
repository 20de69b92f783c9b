package com.selmero.fota;

import com.rp.fota.R;

/**
 * The app's attribute sets read by index.
 */
public class AppAttrs {

    public static class Styleable {
        /**
         * svb_animation, svb_dependOn, svb_dependTargetHeight, svb_dependTargetWidth,
         * svb_dependTargetX, svb_dependTargetY, svb_dependType, svb_targetAlpha,
         * svb_targetBackgroundColor, svb_targetHeight, svb_targetRotateX, svb_targetRotateY,
         * svb_targetWidth, svb_targetX, svb_targetY: indices 0 to 14 as SimpleViewBehavior reads
         * them.
         */
        public static final int[] SimpleViewBehavior = R.styleable.SimpleViewBehavior;
    }
}
