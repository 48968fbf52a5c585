/*
 * Positive-button handler of a choice dialog. It reads the option index held in the shared
 * AtomicInteger. It then either stores the index in AppSettings.trafficCalc, saves and calls
 * postRefresh, or shows the showProDialog message instead.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.destinations.AppUtils;
import app.settings.AppSettings;
import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.concurrent.atomic.AtomicInteger;

class RoutingSaveListener implements DialogInterface.OnClickListener {
    private final RouteOptionsItemListener parent;
    private final AtomicInteger selected;

    RoutingSaveListener(RouteOptionsItemListener parent, AtomicInteger selected) {
        this.parent = parent;
        this.selected = selected;
    }

    public void onClick(DialogInterface dialog, int id) {

        // Index 0 is always accepted. Any other index is stored only when
        // AppUtils.isOfflineAccess() returns true; otherwise trafficCalc keeps its old value and
        // nothing is saved or refreshed.
        if (!AppUtils.isOfflineAccess() && selected.get() != 0) {
            AppUtils.showProDialog(parent.fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_routecalcregistermsg_camping), true);
        } else {
            AppSettings.trafficCalc = selected.get();
            AppSettings.saveRoutingSettings(parent.fragment.getActivity());
            OptionsFragment.postRefresh(parent.fragment, parent.args);
        }
    }
}
