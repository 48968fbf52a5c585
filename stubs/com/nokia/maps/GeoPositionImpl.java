// Stand-in for the HERE SDK's internal GeoPositionImpl: a position fix as the native side takes and hands it over. No engine.
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;

public class GeoPositionImpl {
    private final GeoCoordinate coordinate;
    private final double heading;
    private final double speed;
    private final float accuracy;

    public GeoPositionImpl(GeoCoordinate coordinate, double heading, double speed, float accuracy) {
        this.coordinate = coordinate;
        this.heading = heading;
        this.speed = speed;
        this.accuracy = accuracy;
    }

    public GeoCoordinate getCoordinate() {
        return new GeoCoordinate(coordinate);
    }

    public static GeoPosition toGeoPosition(GeoPositionImpl impl) {
        return impl != null ? new GeoPosition(impl.coordinate, impl.heading, impl.speed, impl.accuracy) : null;
    }

    public static GeoPositionImpl fromGeoPosition(GeoPosition position) {
        return position != null ? new GeoPositionImpl(position.getCoordinate(), position.getHeading(), position.getSpeed(), position.getLongitudeAccuracy()) : null;
    }
}
