// Stand-in for the urban transit client's StopData: an intermediate stop of a section. No service.
package urban.transit.client.api.request.model;

public class StopData {
    public final StationData station;

    public StopData(StationData station) {
        this.station = station;
    }
}
