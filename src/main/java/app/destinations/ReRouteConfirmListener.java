/*
 * On confirmation, replaces the route's start with the last known device location and recalculates
 * over the remaining waypoints. The waypoint list shared with DeleteDestinationLongClick is
 * modified in place.
 */
package app.destinations;

import android.location.Location;

import app.destinations.RouteManager.RecalcMode;
import app.petrol.routeinfo.RouteOrigin;

import com.here.android.mpa.routing.RouteWaypoint;

import de.calrenix.poibase.services.PoiwarnerService;

public class ReRouteConfirmListener implements ConfirmDialog.ConfirmListener {
    public final DeleteDestinationLongClick parent;
    public  ReRouteConfirmListener(DeleteDestinationLongClick par){
        parent = par;
    }

    @Override
    public void onPositive(Boolean result) {

        RouteOrigin.removeOriginWaypoint(parent.waypoints);
        parent.waypoints.remove(0);
        // lastLocation is dereferenced directly, so it must already be set when the user confirms.
        Location location = PoiwarnerService.lastLocation;
        parent.waypoints.add(0, new RouteWaypoint(GeoUtils.locationToGeoCoordinate(location)));
        // The default 65535 is passed unless the fix has both speed and bearing and is faster than
        // 10 km/h. The bearing is then truncated, so 87.6 becomes 87.
        int bearing = 65535;
        if(location.hasSpeed() && location.hasBearing() && GeoUtils.msToKmh(location.getSpeed()) > 10.){
            bearing = (int) location.getBearing();
        }
        // Any petrol route on the active navigator is cleared before the new calculation starts.
        if(RouteManager.navigator != null)
            RouteManager.navigator.clearPetrolRoute(true);
        RouteManager.calculateRoute2(parent.activity, parent.waypoints, bearing, RecalcMode.NO, false);
    }

    @Override
    public void onNegative(Boolean result) {

    }
}
