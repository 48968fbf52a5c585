// Stand-in for the transit client library's GeoPoint: a latitude/longitude pair. No service.
package transit.client.mobility.api.core.model;

public class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
