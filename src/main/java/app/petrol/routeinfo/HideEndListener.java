/*
 * Animator listener that finishes the circular hide started by CircularHideTask by making the
 * frame GONE and clearing its destination price text.
 */
package app.petrol.routeinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

import campingplus.poibase.de.R;

public class HideEndListener extends AnimatorListenerAdapter {
    public final CircularHideTask task;

    public HideEndListener(CircularHideTask circularHideTask) {
        this.task=circularHideTask;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The tag holds the last requested visibility; if a show request tagged the frame VISIBLE
        // while it was shrinking, the frame is left as it is.
        if ((int)task.layout.getTag()==View.GONE) {
            task.layout.setVisibility(View.GONE);
            task.layout.setTag(View.GONE);
            TextView destinationPrice=(TextView)task.layout.findViewById(R.id.petrol_price_destination);
            destinationPrice.setText("");

        }


    }

}
