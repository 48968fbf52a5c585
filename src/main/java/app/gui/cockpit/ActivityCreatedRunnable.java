/*
 * Packages a call to OptionsFragment.onActivityCreated with its saved-state Bundle, so that run()
 * can make the call at a later point.
 */
package app.gui.cockpit;

import android.os.Bundle;

public class ActivityCreatedRunnable implements Runnable {
    public final OptionsFragment fragment;
    public final Bundle savedState;

    public ActivityCreatedRunnable(OptionsFragment fragment, Bundle savedState) {
        this.fragment = fragment;
        this.savedState = savedState;
    }

    @Override
    public void run() {
        this.fragment.onActivityCreated(this.savedState);
    }
}
