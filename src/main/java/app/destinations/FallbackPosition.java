/*
 * Holds one position as an Android Location plus a map-engine GeoCoordinate, so the point can be
 * created before the map engine is ready. Each constructor fills the Location first and then calls
 * setCoordinate. setCoordinate builds the GeoCoordinate only once MapEngine reports it is
 * initialized. Until then coordinate stays null, and getCoordinate later derives it from the
 * Location and caches it.
 */
package app.destinations;

import android.location.Location;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;

public class FallbackPosition {
    public Location location;
    public GeoCoordinate coordinate = null;

    /**
     * Copies coord when one is given, otherwise builds a coordinate from lat and lng. While the
     * engine is uninitialized it does nothing and keeps any earlier value.
     */
    public final void setCoordinate(double lat, double lng, GeoCoordinate coord) {
        if (MapEngine.isInitialized()) {
            if (coord == null) {
                coordinate = new GeoCoordinate(lat, lng);
            } else {
                coordinate = new GeoCoordinate(coord);
            }
        }
    }

    /**
     * Returns null only when there is no Location or the engine is still down. After the first
     * success the cached object is returned each time.
     */
    public GeoCoordinate getCoordinate() {
        if (coordinate != null) {
            return coordinate;
        } else if (location != null && MapEngine.isInitialized()) {
            coordinate = new GeoCoordinate(
                    location.getLatitude(), location.getLongitude());
            return coordinate;
        }
        return null;        
    }

    public FallbackPosition(double latitude, double longitude) {
        location = new Location("MyGeoCoordinate");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        setCoordinate(latitude, longitude, null);
    }

    /**
     * A null coordinate leaves both location and coordinate null.
     */
    public FallbackPosition(GeoCoordinate coordinate) {
        if (coordinate != null) {
            double lat = coordinate.getLatitude();
            double lng = coordinate.getLongitude();
            location = new Location("MyGeoCoordinate");
            location.setLatitude(lat);
            location.setLongitude(lng);
            setCoordinate(lat, lng, coordinate);
        }
    }

    public FallbackPosition(FallbackPosition orig) {
        if (orig != null && orig.location != null) {
            location = new Location(orig.location);
            setCoordinate(
                    orig.location.getLatitude(),
                    orig.location.getLongitude(),
                    orig.getCoordinate());
        }
    }
}
