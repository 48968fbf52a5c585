/*
 * Updates a label as the overlimit slider moves, formatting the progress as km/h followed by the
 * localized overlimit text. Only the view changes here, and the touch callbacks are empty.
 */
package app.gui.cockpit;

import android.widget.TextView;

import campingplus.poibase.de.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class OverlimitSliderListener implements DiscreteSeekBar.OnProgressChangeListener {
    public final AnnouncementItemClickListener listener;
    public final TextView valueView;

    public OverlimitSliderListener(AnnouncementItemClickListener announcementItemClickListener, TextView textView) {
        this.listener = announcementItemClickListener;
        this.valueView = textView;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean z) {
        // For progress 10 the label reads "10km/h " plus the overlimit string.
        // OverlimitToggleListener rebuilds the same format when its checkbox is cleared.
        this.valueView.setText(i + "km/h " + this.listener.fragment.getString(R.string.overlimit));
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }
}
