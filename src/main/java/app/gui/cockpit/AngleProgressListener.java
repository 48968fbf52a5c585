/*
 * Gives live feedback while the angle slider moves: the label shows the degrees and the RoundArc's
 * sweep is redrawn. Nothing is saved here, so cancelling the dialog discards the change.
 */
package app.gui.cockpit;

import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.custom.RoundArc;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AngleProgressListener implements DiscreteSeekBar.OnProgressChangeListener {
    public final SettingsClickListener outer;
    public final TextView curValue;
    public final RoundArc arc;

    public AngleProgressListener(SettingsClickListener settingsClickListener, TextView curVal, RoundArc myArc) {
        this.outer = settingsClickListener;
        this.curValue = curVal;
        this.arc = myArc;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean b) {
        curValue.setText(value + " " + outer.fragment.getString(R.string.math_degrees));

        // The arc's sweep uses the slider value directly, so 90 on the slider draws a 90 degree
        // arc.
        arc.setSweepAngle(value);

    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }
}
