/*
 * Keeps the lead time dialog's label in step with the slider, e.g. a value of 20 shows "20
 * seconds". It does not save anything; RadiusConfirmListener stores the value on OK.
 */
package app.gui.cockpit;

import android.widget.TextView;

import campingplus.poibase.de.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SecondsProgressListener implements DiscreteSeekBar.OnProgressChangeListener {
    public final SettingsClickListener outer;
    public final TextView curValue;

    public SecondsProgressListener(SettingsClickListener settingsClickListener, TextView curVal) {
        this.outer = settingsClickListener;
        this.curValue = curVal;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean b) {
        curValue.setText(value + " " + outer.fragment.getString(R.string.seconds));
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }
}
