/*
 * OK callback for a slider dialog that stores nothing itself and only calls postRefresh with the
 * parent's fragment and argument bundle.
 */
package app.gui.cockpit;

import app.settings.ui.SettingsSliderDialog;

class SimpleCallbackListener implements SettingsSliderDialog.OkListener {

    final RouteOptionsItemListener parent;

    SimpleCallbackListener(RouteOptionsItemListener parent) {

        this.parent = parent;
    }

    @Override
    public void onOk() {
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
