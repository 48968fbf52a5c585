/*
 * Runnable posted to the route-info frame that shrinks it with a circular reveal from full size to
 * nothing; HideEndListener hides the frame once the animation ends.
 */
package app.petrol.routeinfo;

import android.animation.Animator;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

public class CircularHideTask implements Runnable {
    public final FrameLayout layout;

    public CircularHideTask(PetrolRouteInfoPanel activity, FrameLayout layout) {
        this.layout=layout;
    }

    @Override
    public void run() {
        int cx = layout.getWidth() / 2;
        int cy = layout.getHeight() / 2;
        // The radius reaches the corners: a 400 x 300 frame gives hypot(200, 150) = 250.
        float initialRadius = (float) Math.hypot(cx, cy);
        Animator anim = ViewAnimationUtils.createCircularReveal(layout, cx, cy, initialRadius, 0);
        anim.addListener(new HideEndListener(this));
        anim.start();

    }
}
