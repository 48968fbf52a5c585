// Stand-in for the HERE SDK's RoutePlan: the waypoints and options of a route, kept as given. No engine.
package com.here.android.mpa.routing;

import com.nokia.maps.Accessor;
import com.nokia.maps.RoutePlanImpl;

public class RoutePlan {
    static {
        RoutePlanImpl.setAccessor(new Accessor<RoutePlan, RoutePlanImpl>() {
            @Override
            public RoutePlanImpl get(RoutePlan plan) {
                return plan.impl;
            }
        });
    }

    private final RoutePlanImpl impl = new RoutePlanImpl();

    public RoutePlan() {
    }

    public RoutePlan addWaypoint(RouteWaypoint waypoint) {
        impl.getWaypoints().add(waypoint);
        return this;
    }

    public int getWaypointCount() {
        return impl.getWaypoints().size();
    }

    public RouteWaypoint getWaypoint(int index) {
        return impl.getWaypoints().get(index);
    }

    public RoutePlan setRouteOptions(RouteOptions options) {
        impl.setRouteOptions(options);
        return this;
    }

    public RouteOptions getRouteOptions() {
        return impl.getRouteOptions();
    }
}
