/*
 * Keeps the label of the recognition-distance slider in step with its position, showing the value
 * followed by the localized word for meter. SpeedOptionsItemClickListener attaches it for option
 * 206, and the touch callbacks do nothing.
 */
package app.gui.cockpit;

import android.widget.TextView;

import campingplus.poibase.de.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MeterSliderListener implements DiscreteSeekBar.OnProgressChangeListener {
    public final SpeedOptionsItemClickListener listener;
    public final TextView valueView;

    public MeterSliderListener(SpeedOptionsItemClickListener speedOptionsItemClickListener, TextView textView) {
        this.listener = speedOptionsItemClickListener;
        this.valueView = textView;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean z) {
        // The fromUser flag is ignored, so this runs for drags and programmatic changes alike. For
        // example, progress 40 gives "40 " plus the meter string.
        this.valueView.setText(i + " " + this.listener.fragment.getString(R.string.meter));
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }
}
