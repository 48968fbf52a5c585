package app.gui.cockpit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AngleConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final DiscreteSeekBar bar;

    public AngleConfirmListener(SettingsClickListener settingsClickListener, DiscreteSeekBar d) {
        outer = settingsClickListener;
        bar = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppSettings.searchAngle = bar.getProgress();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        // Same key that getPrefSummary matches to build the angle summary.
        editor.putString("key_settings_search_angle", Integer.toString(AppSettings.searchAngle));
        editor.apply();
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
