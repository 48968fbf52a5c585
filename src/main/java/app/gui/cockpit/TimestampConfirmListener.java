/*
 * Called when OK is pressed in the mobile camera period dialog. It turns the slider step into
 * hours for AppSettings.mobileTimestamp, calls saveMobileTimestamp and refreshes the list. The
 * mapping is the reverse of the one SettingsClickListener uses to place the slider: step 1 gives
 * 4320 hours (180 days), shown by getPrefSummary as 6 months. A step outside 0..5 leaves the old
 * value.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class TimestampConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final DiscreteSeekBar bar;

    public TimestampConfirmListener (SettingsClickListener settingsClickListener, DiscreteSeekBar d) {
        outer = settingsClickListener;
        bar = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // slider step to period in hours
        if (bar.getProgress() == 0)
            AppSettings.mobileTimestamp = 24;
        else if (bar.getProgress() == 1)
        AppSettings.mobileTimestamp = 4320;
        else if (bar.getProgress() == 2)
            AppSettings.mobileTimestamp = 8640;
        else if (bar.getProgress() == 3)
            AppSettings.mobileTimestamp = 17280;
        else
            if (bar.getProgress() == 4)
                AppSettings.mobileTimestamp = 25920;
            else if (bar.getProgress() == 5)
                AppSettings.mobileTimestamp = Integer.MAX_VALUE;

        // Saved before the refresh, so getPrefSummary sees the new hours.
        AppSettings.saveMobileTimestamp(PoibaseApp.instance);
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
