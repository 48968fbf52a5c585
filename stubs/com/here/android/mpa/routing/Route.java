// Stand-in for the HERE SDK's Route: a plain route that follows its waypoints in straight legs. No engine: nothing is routed on roads.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.RoadElement;
import com.nokia.maps.Accessor;
import com.nokia.maps.Creator;
import com.nokia.maps.RouteImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Route {
    /** The subleg index that stands for the whole route. */
    public static final int WHOLE_ROUTE = 268435455;

    public enum TrafficPenaltyMode {
        DISABLED,
        AVOID_LONG_TERM_CLOSURES,
        OPTIMAL
    }

    static {
        RouteImpl.setCreator(new Accessor<Route, RouteImpl>() {
            @Override
            public RouteImpl get(Route route) {
                return route.impl;
            }
        }, new Creator<Route, RouteImpl>() {
            @Override
            public Route create(RouteImpl impl) {
                return new Route(impl);
            }
        });
    }

    final RouteImpl impl;

    Route(RouteImpl impl) {
        this.impl = impl;
    }

    public RoutePlan getRoutePlan() {
        return impl.getRoutePlan();
    }

    public List<RouteWaypoint> getRouteWaypoints() {
        List<RouteWaypoint> list = new ArrayList<>();
        for (int i = 0; i < impl.getRoutePlan().getWaypointCount(); i++) {
            list.add(impl.getRoutePlan().getWaypoint(i));
        }
        return list;
    }

    public List<GeoCoordinate> getWaypoints() {
        return copyOf(impl.getPoints());
    }

    /**
     * The waypoints themselves, the same list that getWaypoints gives, whereas the HERE SDK
     * returns the geometry along the roads the route takes.
     */
    public List<GeoCoordinate> getRouteGeometry() {
        return copyOf(impl.getPoints());
    }

    public GeoBoundingBox getBoundingBox() {
        return new GeoPolyline(impl.getPoints()).getBoundingBox();
    }

    public int getLength() {
        return (int) Math.round(impl.getLength());
    }

    /** Length of one subleg (the leg between two waypoints), or of the whole route. */
    public int getLength(int subleg) {
        return (int) Math.round(lengthOf(subleg));
    }

    /**
     * Gives the same value as getTtaExcludingTraffic: the length divided by the route's speed,
     * with no traffic delay added, unlike the HERE SDK, whose value includes traffic.
     */
    public RouteTta getTtaIncludingTraffic(int subleg) {
        return new RouteTta((int) Math.round(lengthOf(subleg) / impl.getSpeed()));
    }

    public RouteTta getTtaExcludingTraffic(int subleg) {
        return new RouteTta((int) Math.round(lengthOf(subleg) / impl.getSpeed()));
    }

    private double lengthOf(int subleg) {
        return subleg >= 0 && subleg < impl.getLegCount() ? impl.getLegLength(subleg) : impl.getLength();
    }

    /** The plain route crosses no zones. */
    public List<RoutingZone> getRoutingZones() {
        return new ArrayList<>();
    }

    /** One element per leg, each a straight road stretch from waypoint to waypoint. */
    public RouteElements getRouteElements() {
        List<GeoCoordinate> points = impl.getPoints();
        List<RouteElement> elements = new ArrayList<>();
        double travelled = 0;
        for (int i = 0; i < impl.getLegCount(); i++) {
            List<GeoCoordinate> geometry = Arrays.asList(new GeoCoordinate(points.get(i)), new GeoCoordinate(points.get(i + 1)));
            Date start = new Date(impl.getStartTime().getTime() + Math.round(travelled / impl.getSpeed() * 1000));
            elements.add(new RouteElement(new RoadElement(geometry, start)));
            travelled += impl.getLegLength(i);
        }
        return new RouteElements(elements, new GeoPolyline(points));
    }

    /** A start maneuver, a stopover at each inner waypoint and an end maneuver at the last. */
    public List<Maneuver> getManeuvers() {
        List<GeoCoordinate> points = impl.getPoints();
        List<Maneuver> maneuvers = new ArrayList<>();
        double travelled = 0;
        for (int i = 0; i < points.size(); i++) {
            int toNext = i < impl.getLegCount() ? (int) Math.round(impl.getLegLength(i)) : 0;
            Maneuver.Action action = i == 0 ? Maneuver.Action.HEAD_TO : i == points.size() - 1 ? Maneuver.Action.END : Maneuver.Action.STOPOVER;
            Maneuver.Icon icon = i == 0 ? Maneuver.Icon.START : i == points.size() - 1 ? Maneuver.Icon.END : Maneuver.Icon.STOPOVER;
            maneuvers.add(new Maneuver(action, Maneuver.Turn.NO_TURN, icon, (int) Math.round(travelled), toNext));
            if (i < impl.getLegCount()) {
                travelled += impl.getLegLength(i);
            }
        }
        return maneuvers;
    }

    private static List<GeoCoordinate> copyOf(List<GeoCoordinate> points) {
        List<GeoCoordinate> list = new ArrayList<>(points.size());
        for (GeoCoordinate c : points) {
            list.add(new GeoCoordinate(c));
        }
        return list;
    }
}
