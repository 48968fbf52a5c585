package app.gui.cockpit;

import android.view.View;
import android.widget.CompoundButton;

import app.settings.AppSettings;

/**
 * Listener that shows or hides a view when the switch changes and saves the setting
 */
public class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final View view;

    public VisibilityToggleListener(final MapController owner, final View view) {
        this.view = view;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // INVISIBLE hides the view but keeps its space in the layout.
        if (!isChecked) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // The switch state is saved at once into primaryFlag256 via SET_AND_SAVE.
        AppSettings.primaryFlag256.set(isChecked, AppSettings.SaveMode.SET_AND_SAVE);
    }
}
