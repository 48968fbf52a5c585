/*
 * Shows a long toast announcing the switch to offline routing. RouteCalcListener posts it to the
 * UI thread, and the constructor argument is ignored.
 */
package app.destinations;

import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class OfflineRoutingToast implements java.lang.Runnable {
    public OfflineRoutingToast(RouteCalcListener par){}
    @Override
    public void run() {
        Toast.makeText(PoibaseApp.instance ,R.string.switch_to_offline_routing,
                Toast.LENGTH_LONG).show();
    }
}
