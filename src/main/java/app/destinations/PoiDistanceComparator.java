/*
 * Comparator that sorts POIs nearest-first by distance to a fixed target; elements that are not
 * Poi raise ClassCastException.
 */
package app.destinations;

import com.here.android.mpa.common.GeoCoordinate;

import app.poi.core.model.Poi;

import java.util.Comparator;

public class PoiDistanceComparator implements Comparator {
    public final GeoCoordinate target;

    public PoiDistanceComparator(RouteManager.AddressSearchTask addressSearchTask, GeoCoordinate targetGeo) {
        target = targetGeo;
    }

    @Override
    public int compare(Object o, Object o1) {
        final Poi p1 = (Poi) o;
        final Poi p2 = (Poi) o1;
        // Truncating the difference to int lets distances under one unit apart tie.
        return (int) (p1.getCoordinate().distanceTo(target) - p2.getCoordinate().distanceTo(target));

    }
}
