/*
 * Index callback that ignores the selected index and only calls postRefresh with the parent's
 * fragment and its argument bundle.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

class ValueChangeListenerD implements AppUtils.IndexCallback {

    private final RouteOptionsItemListener parent;

    ValueChangeListenerD(RouteOptionsItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onIndexSelected(int index) {
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
