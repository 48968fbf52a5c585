/*
 * Keeps one static RouteOrigin whose offer serves as the current route origin. It offers
 * null-tolerant accessors and can remove the origin's waypoint from a waypoint list.
 */
package app.petrol.routeinfo;

import com.here.android.mpa.routing.RouteWaypoint;

import app.poi.model.OfferParser;

import java.util.List;

/**
 * Holds the offer that is used as the current route origin.
 */
public class RouteOrigin {

    public static RouteOrigin current;
    /**
     * Returns null both when no origin is set and when the origin holds no offer.
     */
    public static OfferParser.Offer getCurrentPosition() {
        if (current != null) {
            return current.position;
        }
        return null;
    }
    public static boolean hasCurrent() {
        return current != null;
    }

    public OfferParser.Offer position;

    public RouteOrigin(OfferParser.Offer position, double deviation, double headingDeviation) {
        this.position = position;
    }

    /*
        removes the waypoint at the position of the current route origin from the waypoints.
     */
    public static void removeOriginWaypoint(List<RouteWaypoint> waypoints) {

        // Removes at most the first waypoint whose original position equals the origin coordinate
        // exactly by double comparison, so a waypoint that differs by any rounding stays. The list
        // is changed in place.
        if (RouteOrigin.getCurrentPosition() != null) {
            int i = 0;
            while (i < waypoints.size()) {
                if (waypoints.get(i).getOriginalPosition().getLatitude() == RouteOrigin.getCurrentPosition().getCoordinate().getLatitude()
                        && waypoints.get(i).getOriginalPosition().getLongitude() == RouteOrigin.getCurrentPosition().getCoordinate().getLongitude()) {
                    waypoints.remove(i);
                    break;
                }
                i++;
            }
        }

        // debug
        String count = "waypoint count: " + waypoints.size();
    }

}
