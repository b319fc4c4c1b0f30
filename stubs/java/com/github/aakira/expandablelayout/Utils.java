// Stand-in for the expandable-layout library's Utils (com.github.aakira.expandablelayout.Utils):
// maps an interpolator number to a TimeInterpolator. Small local replacement; the numbering is
// this stub's own.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Builds a new TimeInterpolator on each call from one of the integer constants; any number that is
 * not a known constant gives an accelerate-decelerate interpolator, and the fast-out-slow-in case
 * uses a PathInterpolator curve on API 21 and above and a decelerate interpolator below that.
 */
public class Utils {
    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 0;
    public static final int ACCELERATE_INTERPOLATOR = 1;
    public static final int ANTICIPATE_INTERPOLATOR = 2;
    public static final int ANTICIPATE_OVERSHOOT_INTERPOLATOR = 3;
    public static final int BOUNCE_INTERPOLATOR = 4;
    public static final int DECELERATE_INTERPOLATOR = 5;
    public static final int FAST_OUT_SLOW_IN_INTERPOLATOR = 6;
    public static final int LINEAR_INTERPOLATOR = 7;
    public static final int OVERSHOOT_INTERPOLATOR = 8;

    private Utils() {
    }

    /** Unknown numbers give an accelerate-decelerate interpolator. */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case ACCELERATE_INTERPOLATOR:
                return new AccelerateInterpolator();
            case ANTICIPATE_INTERPOLATOR:
                return new AnticipateInterpolator();
            case ANTICIPATE_OVERSHOOT_INTERPOLATOR:
                return new AnticipateOvershootInterpolator();
            case BOUNCE_INTERPOLATOR:
                return new BounceInterpolator();
            case DECELERATE_INTERPOLATOR:
                return new DecelerateInterpolator();
            case FAST_OUT_SLOW_IN_INTERPOLATOR:
                if (Build.VERSION.SDK_INT >= 21) {
                    return new PathInterpolator(0.4f, 0f, 0.2f, 1f);
                }
                return new DecelerateInterpolator();
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            case OVERSHOOT_INTERPOLATOR:
                return new OvershootInterpolator();
            case ACCELERATE_DECELERATE_INTERPOLATOR:
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }
}
