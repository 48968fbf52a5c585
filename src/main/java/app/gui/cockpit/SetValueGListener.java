/*
 * Dialog button handler that reads the shared AtomicInteger at click time and copies it into
 * AppSettings.routingMaxTransitChanges. It then saves the routing settings and calls postRefresh,
 * in that order.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.settings.AppSettings;

import java.util.concurrent.atomic.AtomicInteger;

class SetValueGListener implements DialogInterface.OnClickListener {
    final RouteOptionsItemListener parent;
    final AtomicInteger selected;

    SetValueGListener(RouteOptionsItemListener parent, AtomicInteger selected) {
        this.parent = parent;
        this.selected = selected;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppSettings.routingMaxTransitChanges = selected.get();
        AppSettings.saveRoutingSettings(parent.fragment.getActivity());
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
