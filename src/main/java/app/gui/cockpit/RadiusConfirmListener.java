/*
 * Called when OK is pressed in the warning lead time dialog. It copies the slider's seconds (15 to
 * 35) into AppSettings.firstWarningSpeed, stores the value as a string under
 * key_settings_first_warning and refreshes the list.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class RadiusConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final DiscreteSeekBar bar;

    public RadiusConfirmListener (SettingsClickListener settingsClickListener, DiscreteSeekBar d) {
        outer = settingsClickListener;
        bar = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppSettings.firstWarningSpeed = bar.getProgress();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        // getPrefSummary reads this key and shows the value in seconds, e.g. "25 seconds".
        editor.putString("key_settings_first_warning", Integer.toString(AppSettings.firstWarningSpeed));
        editor.apply();
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);


    }
}
