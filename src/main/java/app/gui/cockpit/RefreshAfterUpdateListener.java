/*
 * On the slider dialog's OK, calls OptionsFragment.postRefresh with the fragment and bundle held
 * by the parent ItemClickListener.
 */
package app.gui.cockpit;

import app.settings.ui.SettingsSliderDialog;

public class RefreshAfterUpdateListener implements SettingsSliderDialog.OkListener {
    public final ItemClickListener parent;

    public RefreshAfterUpdateListener(ItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onOk() {
        OptionsFragment.postRefresh(parent.fragment, parent.bundle);
    }
}
