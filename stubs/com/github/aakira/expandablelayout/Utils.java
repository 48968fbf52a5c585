// Stand-in for the expandable-layout library's Utils, written from its callers FilterGroupAdapter
// and RecyclerViewActivity: makes the interpolator named by a constant.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class Utils {

    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 0;

    public static final int LINEAR_INTERPOLATOR = 8;

    private Utils() {
    }

    public static TimeInterpolator createInterpolator(int interpolatorType) {
        if (interpolatorType == ACCELERATE_DECELERATE_INTERPOLATOR) {
            return new AccelerateDecelerateInterpolator();
        }
        if (interpolatorType == LINEAR_INTERPOLATOR) {
            return new LinearInterpolator();
        }
        // The library's other interpolator types throw here.
        throw new IllegalArgumentException("unknown interpolator type " + interpolatorType);
    }
}
