/*
 * Shows a long toast with the routingNeedsPROPlus text. RouteCalcListener posts it to the UI
 * thread and the constructor argument is ignored.
 */
package app.destinations;

import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class RoutingNeedsProToast implements Runnable {
    public RoutingNeedsProToast(RouteCalcListener par){}

    @Override
    public void run() {
        Toast.makeText(PoibaseApp.instance ,R.string.routingNeedsPROPlus, Toast.LENGTH_LONG).show();
    }
}
