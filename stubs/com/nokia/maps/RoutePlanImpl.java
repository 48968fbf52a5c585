// Stand-in for the HERE SDK's internal RoutePlanImpl: holds a RoutePlan's waypoints and options. No engine.
package com.nokia.maps;

import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.UMRouteOptions;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanImpl {
    private static Accessor<RoutePlan, RoutePlanImpl> accessor;

    static {
        ClassInitializer.initialize(RoutePlan.class);
    }

    private final List<RouteWaypoint> waypoints = new ArrayList<>();
    private RouteOptions routeOptions = new RouteOptions();

    public static void setAccessor(Accessor<RoutePlan, RoutePlanImpl> accessor) {
        RoutePlanImpl.accessor = accessor;
    }

    public static RoutePlanImpl get(RoutePlan plan) {
        return plan != null ? accessor.get(plan) : null;
    }

    public List<RouteWaypoint> getWaypoints() {
        return waypoints;
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }

    public void setRouteOptions(RouteOptions options) {
        routeOptions = options;
    }

    /** The options as urban mobility options (a copy unless they already are). */
    public UMRouteOptions getUMRouteOptions() {
        return routeOptions instanceof UMRouteOptions ? (UMRouteOptions) routeOptions : new UMRouteOptions(routeOptions);
    }
}
