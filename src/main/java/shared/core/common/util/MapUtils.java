package shared.core.common.util;

import android.location.Location;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * Small helpers for flags and positions.
 */
public class MapUtils {

    /**
     * True when every bit of flag is set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        // All bits are needed: hasFlag(6, 2) is true, hasFlag(6, 3) is false. A flag of 0 is
        // always true.
        return (flags & flag) == flag;
    }

    public static GeoCoordinate toGeoCoordinate(Location location) {
        return new GeoCoordinate(location.getLatitude(), location.getLongitude());
    }
}
