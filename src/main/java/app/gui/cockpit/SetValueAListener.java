/*
 * Dialog button handler that reads the index in the shared AtomicInteger at click time and copies
 * it into AppSettings.truckDangerousGoods. It then saves the routing settings and calls
 * postRefresh, in that order.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.settings.AppSettings;

import java.util.concurrent.atomic.AtomicInteger;

class SetValueAListener implements DialogInterface.OnClickListener {
    private final RouteOptionsItemListener parent;
    private final AtomicInteger selected;

    SetValueAListener(RouteOptionsItemListener parent, AtomicInteger selected) {
        this.parent = parent;
        this.selected = selected;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppSettings.truckDangerousGoods = selected.get();
        AppSettings.saveRoutingSettings(parent.fragment.getActivity());

        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
