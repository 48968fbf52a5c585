// Stand-in for the HERE SDK's GeoBoundingBox: a latitude/longitude box with plain geometry. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** A box given by its top-left (north-west) and bottom-right (south-east) corners. */
public class GeoBoundingBox {
    private GeoCoordinate topLeft;
    private GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = new GeoCoordinate(topLeft);
        this.bottomRight = new GeoCoordinate(bottomRight);
    }

    /** A box around center, width and height in metres. */
    public GeoBoundingBox(GeoCoordinate center, float width, float height) {
        double halfLat = Math.toDegrees(height / 2.0 / GeoCoordinate.EARTH_RADIUS);
        double cos = Math.max(Math.cos(Math.toRadians(center.getLatitude())), 1e-9);
        double halfLon = Math.toDegrees(width / 2.0 / (GeoCoordinate.EARTH_RADIUS * cos));
        topLeft = new GeoCoordinate(Math.min(90.0, center.getLatitude() + halfLat), center.getLongitude() - halfLon);
        bottomRight = new GeoCoordinate(Math.max(-90.0, center.getLatitude() - halfLat), center.getLongitude() + halfLon);
    }

    /** A copy: changing it leaves the box as it is. */
    public GeoCoordinate getTopLeft() {
        return new GeoCoordinate(topLeft);
    }

    public void setTopLeft(GeoCoordinate topLeft) {
        this.topLeft = new GeoCoordinate(topLeft);
    }

    /** A copy: changing it leaves the box as it is. */
    public GeoCoordinate getBottomRight() {
        return new GeoCoordinate(bottomRight);
    }

    public void setBottomRight(GeoCoordinate bottomRight) {
        this.bottomRight = new GeoCoordinate(bottomRight);
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2.0,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2.0);
    }

    /** East-west extent in metres, measured at the centre latitude. */
    public double getWidth() {
        double lat = getCenter().getLatitude();
        return new GeoCoordinate(lat, topLeft.getLongitude()).distanceTo(new GeoCoordinate(lat, bottomRight.getLongitude()));
    }

    public boolean contains(GeoCoordinate c) {
        return c.getLatitude() <= topLeft.getLatitude() && c.getLatitude() >= bottomRight.getLatitude()
                && c.getLongitude() >= topLeft.getLongitude() && c.getLongitude() <= bottomRight.getLongitude();
    }

    @Override
    public String toString() {
        return topLeft + "/" + bottomRight;
    }
}
