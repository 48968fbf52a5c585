/*
 * Slider callback that stores the integer slider value divided by 100 as AppSettings.truckHeight,
 * so 375 becomes 3.75f, then saves the routing settings and calls postRefresh on the parent's
 * fragment.
 */
package app.gui.cockpit;

import app.settings.AppSettings;

class FloatValueIListener implements OptionsFragment.SliderCallback {

    final RouteOptionsItemListener parent;

    FloatValueIListener(RouteOptionsItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onValueSet(int value, boolean forInitialize) {
        AppSettings.truckHeight = ((float) value) / 100f;
        AppSettings.saveRoutingSettings(parent.fragment.getActivity());

        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
