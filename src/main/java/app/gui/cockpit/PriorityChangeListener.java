/*
 * Refreshes the settings list after a choice in the priority dialog; the picked index itself is
 * not read here.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

public class PriorityChangeListener implements AppUtils.IndexCallback {

    public final SettingsClickListener outer;

    public PriorityChangeListener(SettingsClickListener settingsClickListener) {
        outer = settingsClickListener;
    }

    @Override
    public void onIndexSelected(int index) {

        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
