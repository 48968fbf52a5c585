/*
 * Refreshes the settings list after the spoken warning or warning tone choice; the picked index is
 * not read here.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

import app.settings.AppSettings;

public class SpokenWarningChangeListener implements AppUtils.IndexCallback {

    public final SettingsClickListener outer;

    public SpokenWarningChangeListener(SettingsClickListener settingsClickListener) {
        outer = settingsClickListener;
    }

    @Override
    public void onIndexSelected(int index) {
        String flagInfo = "bool-flag: " + AppSettings.secondaryFlags.isEnabled();

        // getPrefSummary reads secondaryFlag32 again for the new summary.
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
