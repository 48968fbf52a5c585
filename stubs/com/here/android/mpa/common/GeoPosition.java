// Stand-in for the HERE SDK's GeoPosition: a fix (coordinate, heading, speed, accuracy) as the device reported it. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** A position fix; built by whoever feeds PositioningManager. */
public class GeoPosition {
    private final GeoCoordinate coordinate;
    private final double heading;
    private final double speed;
    private final float accuracy;

    /** heading in degrees from north, speed in m/s, accuracy in metres. */
    public GeoPosition(GeoCoordinate coordinate, double heading, double speed, float accuracy) {
        this.coordinate = coordinate == null ? null : new GeoCoordinate(coordinate);
        this.heading = heading;
        this.speed = speed;
        this.accuracy = accuracy;
    }

    public boolean isValid() {
        return coordinate != null && coordinate.isValid();
    }

    public GeoCoordinate getCoordinate() {
        return coordinate == null ? null : new GeoCoordinate(coordinate);
    }

    public double getHeading() {
        return heading;
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * This stub keeps one accuracy; the SDK splits latitude and longitude.
     */
    public float getLongitudeAccuracy() {
        return accuracy;
    }
}
