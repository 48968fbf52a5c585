/*
 * Slider callback that stores the integer slider value divided by 100 as AppSettings.truckWidth,
 * so 250 becomes 2.5f, then saves the routing settings and calls postRefresh on the parent's
 * fragment.
 */
package app.gui.cockpit;

import app.settings.AppSettings;

class FloatValueNListener implements OptionsFragment.SliderCallback {

    final RouteOptionsItemListener parent;

    FloatValueNListener(RouteOptionsItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onValueSet(int value, boolean forInitialize) {
        AppSettings.truckWidth = ((float) value) / 100f;
        AppSettings.saveRoutingSettings(parent.fragment.getActivity());


        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
