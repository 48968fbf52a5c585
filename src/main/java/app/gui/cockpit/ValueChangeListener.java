/*
 * Index callback that ignores the chosen index and only calls postRefresh with the parent's
 * fragment and argument bundle.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

class ValueChangeListener implements AppUtils.IndexCallback {

    private final RouteOptionsItemListener parent;

    ValueChangeListener(RouteOptionsItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onIndexSelected(int index) {
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
