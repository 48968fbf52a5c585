// Stand-in for the expandable-layout library's Utils, written from its caller FilterGroupAdapter:
// makes the interpolator named by a constant.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public final class Utils {

    public static final int LINEAR_INTERPOLATOR = 8;

    private Utils() {
    }

    public static TimeInterpolator createInterpolator(int interpolatorType) {
        if (interpolatorType == LINEAR_INTERPOLATOR) {
            return new LinearInterpolator();
        }
        throw new IllegalArgumentException("unknown interpolator type " + interpolatorType);
    }
}
