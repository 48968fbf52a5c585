/*
 * Saves the count of acoustic warnings chosen in a single-choice dialog and refreshes the settings
 * list. The dialog's row listener has already shifted the row by one, so the value arriving here
 * is the count itself (1, 2 or 3), not a row index.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.concurrent.atomic.AtomicInteger;

import app.settings.AppSettings;

public class AcousticCountListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final AtomicInteger choice;

    public AcousticCountListener(SettingsClickListener settingsClickListener, AtomicInteger curChoice) {
        outer = settingsClickListener;
        choice = curChoice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The value is written as a string, and getPrefSummary reads the same key to label the
        // row. apply() writes in the background, so the refresh does not wait for the file write.
        AppSettings.acousticWarningCount = choice.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_settings_acoustic_warning_count", Integer.toString(AppSettings.acousticWarningCount));
        editor.apply();

        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);



}
}
