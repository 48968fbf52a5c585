/*
 * OK handler of the overlay layout dialog. It turns the dialog's slider and checkbox state into
 * persisted overlay settings. Transparency and size go both into AppSettings fields and into
 * default shared preferences, and orientation is stored through verticalOverlay. Last, it removes
 * the preview overlay that was shown while the dialog was open.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class WidgetSaveListener implements DialogInterface.OnClickListener {
    private final WidgetItemClickListener parent;
    private final DiscreteSeekBar transparencySlider;
    private final DiscreteSeekBar sizeSlider;
    private final CheckBox verticalCheck;

    WidgetSaveListener(WidgetItemClickListener parent, DiscreteSeekBar transparencySlider, DiscreteSeekBar sizeSlider, CheckBox verticalCheck) {
        this.parent = parent;
        this.transparencySlider = transparencySlider;
        this.sizeSlider = sizeSlider;
        this.verticalCheck = verticalCheck;
    }

    public void onClick(DialogInterface dialog, int id) {

        // The slider works in percent while the stored value uses 0–255, so 40 becomes
        // round(102.0) = 102. This matches the inverse scaling used when the dialog opens.
        AppSettings.overlayTransparency = (int) Math.round(((double) transparencySlider.getProgress()) / 100d * 255d);
        AppSettings.overlayTransparency = AppSettings.overlayTransparency;
        // apply() writes the preference in the background, but the in-memory AppSettings field is
        // already updated at this point.
        PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_overlaywidget_transparency", AppSettings.overlayTransparency).apply();


        // Size is stored as the raw slider progress, with no scaling.
        AppSettings.overlaySize = sizeSlider.getProgress();
        AppSettings.overlaySize = AppSettings.overlaySize;
        PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_overlaywidget_size", AppSettings.overlaySize).apply();

        //save orientation
        AppSettings.verticalOverlay.setEnabled(verticalCheck.isChecked(), AppSettings.SaveMode.SET_AND_SAVE);


        // The preview is removed only after all three values are stored, and it is not shown again
        // here.
        PoiwarnerService.removeOverlay(parent.fragment.getActivity());
    }
}
