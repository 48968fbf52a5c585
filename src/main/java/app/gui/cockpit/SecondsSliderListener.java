/*
 * Keeps the label beside the seconds slider current, showing the progress followed by the
 * localized word for seconds. It only updates the view, and the touch start and stop callbacks are
 * empty.
 */
package app.gui.cockpit;

import android.widget.TextView;

import campingplus.poibase.de.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SecondsSliderListener implements DiscreteSeekBar.OnProgressChangeListener {
    public final AnnouncementItemClickListener listener;
    public final TextView valueView;

    public SecondsSliderListener(AnnouncementItemClickListener announcementItemClickListener, TextView textView) {
        this.listener = announcementItemClickListener;
        this.valueView = textView;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean z) {
        // For example, progress 8 yields "8 " followed by the seconds string. The fromUser flag is
        // not checked.
        this.valueView.setText(i + " " + this.listener.fragment.getString(R.string.seconds));
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }
}
