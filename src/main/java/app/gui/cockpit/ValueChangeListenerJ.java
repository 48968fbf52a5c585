/*
 * Index callback that ignores the selected index and only calls postRefresh with the parent's
 * fragment and its argument bundle.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

class ValueChangeListenerJ implements AppUtils.IndexCallback {

    final RouteOptionsItemListener parent;

    ValueChangeListenerJ(RouteOptionsItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onIndexSelected(int index) {
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
