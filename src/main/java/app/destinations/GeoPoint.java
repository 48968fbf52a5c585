/*
 * Plain mutable holder for one latitude and longitude pair.
 */
package app.destinations;

public class GeoPoint {
    public double latitude;
    public double longitude;

    public GeoPoint(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }
}
