/*
 * Runs after the speaker engine choice: it refreshes the list, then plays a test so the user hears
 * the chosen voice. If secondaryFlag134217728 or forceTtsVoice is on, a new WarningManager speaks
 * a test sentence through its speechQueue; otherwise WarningManager.playTestWarning is used.
 * GpsStatus.releaseNavigation() is called last in both cases.
 */
package app.gui.cockpit;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.settings.AppSettings;
import app.settings.WarningManager;

public class SpeakerTestListener implements AppUtils.IndexCallback {

    public final SettingsClickListener outer;

    public SpeakerTestListener(SettingsClickListener settingsClickListener) {
        outer = settingsClickListener;
    }

    @Override
    public void onIndexSelected(int index) {

        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

        // play a test output with the newly chosen speaker
        if (AppSettings.secondaryFlag134217728.isEnabled() || AppSettings.forceTtsVoice.isEnabled()) {

            WarningManager warningManager = new WarningManager();
            String speechText = PoibaseApp.instance.getString(R.string.this_is_a_test_output);

            warningManager.speechQueue.speak(speechText);

        } else WarningManager.playTestWarning(0, (Boolean) null);

        GpsStatus.releaseNavigation();

    }
}
