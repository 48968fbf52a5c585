// Stand-in for the urban transit client's StationData: a station's name and place. No service.
package urban.transit.client.api.request.model;

public class StationData {
    public final String name;
    public final Coordinate position;

    public StationData(String name, Coordinate position) {
        this.name = name;
        this.position = position;
    }
}
