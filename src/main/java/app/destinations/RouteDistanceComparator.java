/*
 * Comparator ordering POIs by ascending distance from one fixed target coordinate.
 */
package app.destinations;

import com.here.android.mpa.common.GeoCoordinate;

import app.poi.core.model.Poi;

import java.util.Comparator;

public class RouteDistanceComparator implements Comparator {
    public final GeoCoordinate target;

    public RouteDistanceComparator(RouteManager.AddressSearchTask routeSearchTask, GeoCoordinate targetGeo) {
        target = targetGeo;
    }

    @Override
    public int compare(Object o1, Object o2) {
        final Poi p1 = (Poi) o1;
        final Poi p2 = (Poi) o2;
        // The sign follows the truncated difference; p1 at 120.9 and p2 at 120.2 give 0.
        return (int) (p1.getCoordinate().distanceTo(target) - p2.getCoordinate().distanceTo(target));
    }
}
