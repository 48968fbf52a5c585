/*
 * When run, asks RouteManager to update the route info for the stored activity, supplying no route
 * point, location or road element.
 */
package app.destinations;

import android.app.Activity;
import android.location.Location;

import com.here.android.mpa.common.RoadElement;

public final class RouteRefresher implements Runnable {
    public final Activity activity;

    public RouteRefresher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RouteManager.updateRouteInfo(activity, (RouteManager.RoutePoint) null, (Location) null, (RoadElement) null);
    }

}
