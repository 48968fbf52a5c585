/*
 * Tracks touches on the POI info view in the fragment's touch fields and drags the splitter that
 * divides the screen. In landscape the horizontal finger position sets the split ratio; otherwise
 * the vertical one does.
 */
package app.gui.cockpit;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import de.calrenix.poibase.gui.PoiInfoFragment;

public class PoiInfoTouchListener implements View.OnTouchListener {

    public final PoiInfoFragment fragment;

    public PoiInfoTouchListener(PoiInfoFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.touchActive = true;
            fragment.touchTime = SystemClock.elapsedRealtime();
            fragment.touchX = event.getX();
            fragment.touchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.touchActive = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // resize splitter
            boolean isLandscape = fragment.getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270 || fragment.getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90;
            // Landscape means a rotation of 90 or 270 degrees.
            if (isLandscape) {
                // landscape mode
                if (event.getRawX() > 100 && event.getRawX() < fragment.getResources().getDisplayMetrics().widthPixels - 100) {
                    // Only positions more than 100 pixels from either edge apply. Example: width
                    // 1000 and rawX 300 give a ratio of 1 - 0.3 = 0.7.
                    fragment.splitter.setRatio(1f - event.getRawX() / fragment.getResources().getDisplayMetrics().widthPixels);
                }
            } else {
                // other orientations
                if (event.getRawY() > 100 && event.getRawY() < fragment.getResources().getDisplayMetrics().heightPixels - 100) {
                    fragment.splitter.setRatio(1f - event.getRawY() / fragment.getResources().getDisplayMetrics().heightPixels);
                }

            }

        }
        // Consuming every event, ACTION_DOWN included, keeps later move and up events coming to
        // this listener.
        return true;
    }
}
