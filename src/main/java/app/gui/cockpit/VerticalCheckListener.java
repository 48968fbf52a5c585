/*
 * Click handler for the vertical orientation checkbox of the overlay layout dialog. Together with
 * HorizontalCheckListener it makes the two boxes act as a radio pair. It redraws the preview
 * overlay vertically, using the dialog's current slider values.
 */
package app.gui.cockpit;

import android.view.View;
import android.widget.CheckBox;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class VerticalCheckListener implements View.OnClickListener {
    private final WidgetItemClickListener parent;
    private final CheckBox verticalCheck;
    private final CheckBox horizontalCheck;
    private final DiscreteSeekBar transparencySlider;
    private final DiscreteSeekBar sizeSlider;

    VerticalCheckListener(WidgetItemClickListener parent, CheckBox verticalCheck, CheckBox horizontalCheck, DiscreteSeekBar transparencySlider, DiscreteSeekBar sizeSlider) {
        this.parent = parent;
        this.verticalCheck = verticalCheck;
        this.horizontalCheck = horizontalCheck;
        this.transparencySlider = transparencySlider;
        this.sizeSlider = sizeSlider;
    }

    public void onClick(View view) {

        //check cannot be unchecked
        if (!verticalCheck.isChecked()) {
            verticalCheck.setChecked(true);
        } else {
            PoiwarnerService.removeOverlay(parent.fragment.getActivity());
            horizontalCheck.setChecked(false);
            // The horizontal box is unchecked first and this box is checked, so the last argument
            // is true. Transparency is rescaled from percent to 0–255, so 80 gives round(204.0) =
            // 204.
            PoiwarnerService.showOverlay(PoibaseApp.instance, true, (int) Math.round(((double) transparencySlider.getProgress()) / 100d * 255d), sizeSlider.getProgress(), verticalCheck.isChecked());
        }
    }
}
