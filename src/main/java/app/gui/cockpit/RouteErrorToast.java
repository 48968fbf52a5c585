/*
 * A Runnable that shows the route-calculation error as a long toast through the application
 * context; its constructor stores nothing.
 */
package app.gui.cockpit;

import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class RouteErrorToast implements Runnable
{
    public RouteErrorToast(RouteResultListener routeResultListener)
    {
    }

    @Override
    public void run()
    {
        Toast.makeText(PoibaseApp.instance, R.string.showPetrolResultsErrOnRouteCalc, Toast.LENGTH_LONG).show();
    }
}
