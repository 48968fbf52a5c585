/*
 * Shows a long toast saying the route calculation failed. RouteCalcListener posts it to the UI
 * thread and the constructor argument is ignored.
 */
package app.destinations;

import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class RouteFailedToast implements java.lang.Runnable {
    public  RouteFailedToast(RouteCalcListener par){}
    @Override
    public void run() {
        Toast.makeText(PoibaseApp.instance, R.string.str_searchresultactivity_routefailed, Toast.LENGTH_LONG).show();
    }
}
