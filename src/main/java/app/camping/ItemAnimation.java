/*
 * Immutable set of settings for one view animation: its name, duration and start delay,
 * interpolator, target view and whether it plays in reverse; the class stores these and runs
 * nothing itself.
 */
package app.camping;

import android.animation.TimeInterpolator;
import android.view.View;

public class ItemAnimation {

    public final String name;
    public final int duration;
    public final int delay;
    public final TimeInterpolator interpolator;
    public final boolean reverse;
    public final View target;

    public ItemAnimation(String name, int duration, int delay, TimeInterpolator interpolator, View target, boolean reverse) {
        this.name = name;
        this.duration = duration;
        this.delay = delay;
        this.interpolator = interpolator;
        this.reverse = reverse;
        this.target = target;
    }
}
