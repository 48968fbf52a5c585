// Stand-in for the urban transit client's Coordinate: a latitude/longitude pair. No service.
package urban.transit.client.api.request.model;

public class Coordinate {
    public final double latitude;
    public final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
