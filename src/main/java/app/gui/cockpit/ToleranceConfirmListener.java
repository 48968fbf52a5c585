/*
 * Called when OK is pressed in the tolerance dialog. A checked box stores -1, meaning never warn;
 * otherwise the slider's 1..40 km/h is stored. The value is saved through
 * AppSettings.saveExceedingSpeed and the list is refreshed.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.widget.CheckBox;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ToleranceConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final CheckBox box;
    public final DiscreteSeekBar bar;

    public ToleranceConfirmListener (SettingsClickListener settingsClickListener, CheckBox c, DiscreteSeekBar d) {
        outer = settingsClickListener;
        box = c;
        bar = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The box wins over the slider, so any slider position is ignored when it is checked.
        if (box.isChecked())
            AppSettings.exceedingSpeed = -1;
        else
        AppSettings.exceedingSpeed = bar.getProgress();

        AppSettings.saveExceedingSpeed(PoibaseApp.instance);
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
