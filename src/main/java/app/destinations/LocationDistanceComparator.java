/*
 * Orders POIs by their distance to the target coordinate, nearest first.
 */
package app.destinations;

import com.here.android.mpa.common.GeoCoordinate;

import app.poi.core.model.Poi;

import java.util.Comparator;

/** compare using the distance between location and target */
public class LocationDistanceComparator implements Comparator {
        public final GeoCoordinate target;

        public LocationDistanceComparator(final RouteManager.AddressSearchTask addressSearchTask, final GeoCoordinate targetGeo) {
            target = targetGeo;
        }

        @Override
        public int compare(final Object o, final Object o1) {
            final Poi p1 = (Poi) o;
            final Poi p2 = (Poi) o1;
            // The distance difference is cast to int, so distances less than one unit apart
            // compare as equal.
            return (int) (p1.getCoordinate().distanceTo(target) - p2.getCoordinate().distanceTo(target));

        }
    }
