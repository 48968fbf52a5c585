// Stand-in for the HERE SDK's internal GeoCoordinateImpl: a coordinate as the native side hands it over. No engine.
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class GeoCoordinateImpl {
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public GeoCoordinateImpl(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public static GeoCoordinate create(GeoCoordinateImpl impl) {
        return impl != null ? new GeoCoordinate(impl.latitude, impl.longitude, impl.altitude) : null;
    }

    public static List<GeoCoordinate> create(List<GeoCoordinateImpl> impls) {
        List<GeoCoordinate> list = new ArrayList<>(impls.size());
        for (GeoCoordinateImpl impl : impls) {
            list.add(create(impl));
        }
        return list;
    }
}
