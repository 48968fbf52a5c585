package app.gui.cockpit;

import android.os.Bundle;

/**
 * Task that calls {@link SettingsListFragment#onActivityCreated(Bundle)} with the saved instance state
 */
public class ActivityCreatedTask implements Runnable {
    /**
     * Keeps the fragment and its state so onActivityCreated can be run later, e.g. posted to a
     * handler.
     */
    public final SettingsListFragment target;
    public final Bundle savedInstanceState;

    /**
     * constructor
     *
     * @param target             {@link SettingsListFragment}
     * @param savedInstanceState the saved instance state
     */
    public ActivityCreatedTask(final SettingsListFragment target, final Bundle savedInstanceState) {
        this.target = target;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void run() {
        // The Bundle is passed on as stored and may be null.
        target.onActivityCreated(savedInstanceState);
    }
}
