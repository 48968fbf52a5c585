/*
 * Click handler for the horizontal orientation checkbox of the overlay layout dialog. Together
 * with VerticalCheckListener it makes the two boxes act as a radio pair. It redraws the preview
 * overlay in the chosen orientation, using the dialog's current slider values.
 */
package app.gui.cockpit;

import android.view.View;
import android.widget.CheckBox;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class HorizontalCheckListener implements View.OnClickListener {
    private final WidgetItemClickListener parent;
    private final CheckBox horizontalCheck;
    private final CheckBox verticalCheck;
    private final DiscreteSeekBar transparencySlider;
    private final DiscreteSeekBar sizeSlider;

    HorizontalCheckListener(WidgetItemClickListener parent, CheckBox horizontalCheck, CheckBox verticalCheck, DiscreteSeekBar transparencySlider, DiscreteSeekBar sizeSlider) {
        this.parent = parent;
        this.horizontalCheck = horizontalCheck;
        this.verticalCheck = verticalCheck;
        this.transparencySlider = transparencySlider;
        this.sizeSlider = sizeSlider;
    }

    public void onClick(View view) {

        //check cannot be unchecked
        if (!horizontalCheck.isChecked()) {
            horizontalCheck.setChecked(true);

        } else {
            PoiwarnerService.removeOverlay(parent.fragment.getActivity());
            verticalCheck.setChecked(false);
            // The vertical box is unchecked first, so the last argument is false. The 0–100
            // transparency percentage is scaled to 0–255, so 50 gives round(127.5) = 128.
            PoiwarnerService.showOverlay(PoibaseApp.instance, true, (int) Math.round(((double) transparencySlider.getProgress()) / 100d * 255d), sizeSlider.getProgress(), verticalCheck.isChecked());
        }
    }
}
