// Stand-in for the HERE SDK's RouteWaypoint: a point a route must pass, kept as given. No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {
    public enum Type {
        STOP_WAYPOINT,
        VIA_WAYPOINT
    }

    private final GeoCoordinate originalPosition;
    private Type waypointType = Type.STOP_WAYPOINT;

    public RouteWaypoint(GeoCoordinate position) {
        this.originalPosition = new GeoCoordinate(position);
    }

    public GeoCoordinate getOriginalPosition() {
        return originalPosition;
    }

    public void setWaypointType(Type type) {
        this.waypointType = type;
    }
}
