// Stand-in for the HERE SDK's internal RouteImpl: a plain route along the plan's waypoints (straight legs, plain distances, a travel time from a speed per transport mode). No engine: nothing is routed on roads.
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RouteImpl {
    private static Creator<Route, RouteImpl> creator;
    private static Accessor<Route, RouteImpl> accessor;

    static {
        ClassInitializer.initialize(Route.class);
    }

    private final RoutePlan plan;
    private final List<GeoCoordinate> points;
    private final double[] legLengths;
    private final double speed;
    private final Date startTime;
    private Route wrapper;

    /** Builds the route along the plan's waypoints; the plan is copied, so later changes to it do not reach the route. */
    public RouteImpl(RoutePlan source) {
        plan = new RoutePlan();
        points = new ArrayList<>();
        for (int i = 0; i < source.getWaypointCount(); i++) {
            plan.addWaypoint(source.getWaypoint(i));
            points.add(new GeoCoordinate(source.getWaypoint(i).getOriginalPosition()));
        }
        plan.setRouteOptions(new RouteOptions(source.getRouteOptions()));
        legLengths = new double[Math.max(0, points.size() - 1)];
        for (int i = 0; i < legLengths.length; i++) {
            legLengths[i] = points.get(i).distanceTo(points.get(i + 1));
        }
        speed = speedOf(plan.getRouteOptions().getTransportMode());
        startTime = new Date();
    }

    /** Plain travel speeds in m/s. */
    private static double speedOf(RouteOptions.TransportMode mode) {
        switch (mode) {
            case PEDESTRIAN:
                return 5.0 / 3.6;
            case BICYCLE:
                return 15.0 / 3.6;
            case PUBLIC_TRANSPORT:
                return 30.0 / 3.6;
            default:
                return 50.0 / 3.6;
        }
    }

    public static void setCreator(Accessor<Route, RouteImpl> routeAccessor, Creator<Route, RouteImpl> routeCreator) {
        accessor = routeAccessor;
        creator = routeCreator;
    }

    /** The one public object of impl, made on first use. */
    public static Route toRoute(RouteImpl impl) {
        if (impl == null) {
            return null;
        }
        synchronized (impl) {
            if (impl.wrapper == null) {
                impl.wrapper = impl.createWrapper();
            }
            return impl.wrapper;
        }
    }

    protected Route createWrapper() {
        return creator.create(this);
    }

    public static RouteImpl get(Route route) {
        return route != null ? accessor.get(route) : null;
    }

    public RoutePlan getRoutePlan() {
        return plan;
    }

    public List<GeoCoordinate> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getLegCount() {
        return legLengths.length;
    }

    public double getLegLength(int leg) {
        return legLengths[leg];
    }

    public double getLength() {
        double sum = 0;
        for (double l : legLengths) {
            sum += l;
        }
        return sum;
    }

    /** Metres per second along the whole route. */
    public double getSpeed() {
        return speed;
    }

    public Date getStartTime() {
        return startTime;
    }
}
