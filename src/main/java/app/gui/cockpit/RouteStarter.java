/*
 * Confirm listener for the petrol slider dialog that handlePetrolButton opens. On confirm it
 * creates a router through RouteManager and builds a two-waypoint plan, with both waypoints taken
 * from PoiwarnerService.lastLocation. It then passes the result to RouteResultListener, which
 * reaches the screen through this starter's activity field. Cancel does nothing.
 */
package app.gui.cockpit;

import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteWaypoint;

import de.calrenix.poibase.services.PoiwarnerService;

import app.destinations.RouteManager;
import app.destinations.GeoUtils;
import app.settings.ui.SettingsSliderDialog;

public class RouteStarter implements SettingsSliderDialog.ConfirmListener
{
    public final BaseActivity activity;

    public RouteStarter(BaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onConfirm()
    {
        // The router is created with a fresh DynamicPenalty, false and 0 as passed to
        // RouteManager.createRouter.
        CoreRouter coreRouter = RouteManager.createRouter(new DynamicPenalty(), false, 0);

        RoutePlan rp = new RoutePlan();

        // Put start and destination (latitude,longitude) to the route plan
        RouteWaypoint startPoint = new RouteWaypoint(GeoUtils.locationToGeoCoordinate(PoiwarnerService.lastLocation));

        rp.addWaypoint(startPoint);

        // The end waypoint is built from the same lastLocation as the start.
        RouteWaypoint endPoint = new RouteWaypoint(GeoUtils.locationToGeoCoordinate(PoiwarnerService.lastLocation));

        rp.addWaypoint(endPoint);

        coreRouter.calculateRoute(rp, new RouteResultListener(this));
    }

    @Override
    public void onCancel()
    {

    }
}
