/*
 * Called when OK is pressed in the volume dialog. A checked box stores -1, meaning the volume is
 * not changed; otherwise the slider's 25..100 percent is stored. The value is saved through
 * AppSettings.saveVolumeOut and the list is refreshed.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.widget.CheckBox;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class VolumeConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final CheckBox box;
    public final DiscreteSeekBar bar;

    public VolumeConfirmListener (SettingsClickListener settingsClickListener, CheckBox c, DiscreteSeekBar d) {
        outer = settingsClickListener;
        box = c;
        bar = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (box.isChecked())
            AppSettings.volumeOut = -1;
        else
        AppSettings.volumeOut = bar.getProgress();

        // Saved before the refresh, so the summary shows the new percent or the "don't change"
        // text.
        AppSettings.saveVolumeOut(PoibaseApp.instance);
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
