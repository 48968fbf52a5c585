// Stand-in for the urban transit client's CoverageData: an explored area with its stations and transports. No service.
package urban.transit.client.api.request.model;

import java.util.Collection;

public class CoverageData {
    public final int coverageX;
    public final int coverageY;
    public final int radius;
    public final Collection<StationData> stations;
    public final Collection<TransportData> transports;

    public CoverageData(int coverageX, int coverageY, int radius, Collection<StationData> stations, Collection<TransportData> transports) {
        this.coverageX = coverageX;
        this.coverageY = coverageY;
        this.radius = radius;
        this.stations = stations;
        this.transports = transports;
    }
}
