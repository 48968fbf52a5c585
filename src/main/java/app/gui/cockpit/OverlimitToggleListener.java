/*
 * Reacts to the checkbox next to the overlimit slider. Ticking it disables the slider and shows
 * the always-warn text. Clearing it enables the slider again and restores the km/h label in the
 * format OverlimitSliderListener uses.
 */
package app.gui.cockpit;

import android.widget.CompoundButton;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.util.DebugLog;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class OverlimitToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final AnnouncementItemClickListener listener;
    public final DiscreteSeekBar seekBar;
    public final TextView valueView;

    public OverlimitToggleListener(AnnouncementItemClickListener announcementItemClickListener, DiscreteSeekBar discreteSeekBar, TextView textView) {
        this.listener = announcementItemClickListener;
        this.seekBar = discreteSeekBar;
        this.valueView = textView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // While the box is checked, the slider keeps its value but cannot be edited, so unticking
        // brings back the last position.
        if (z) {
            this.seekBar.setEnabled(false);
            this.valueView.setText(R.string.always_warn);
            return;
        }
        DebugLog.builder("slider: ").append(this.seekBar.getProgress()).toString();
        this.seekBar.setEnabled(true);
        this.valueView.setText(this.seekBar.getProgress() + "km/h " + this.listener.fragment.getString(R.string.overlimit));
    }
}
