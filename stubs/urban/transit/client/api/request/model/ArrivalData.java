// Stand-in for the urban transit client's ArrivalData: when and where a section ends (station, access point and real-time time may be absent: null). No service.
package urban.transit.client.api.request.model;

import java.util.Date;

public class ArrivalData {
    public final Date time;
    public final String placeName;
    public final Coordinate position;
    public final StationData station;
    public final String accessPointName;
    public final Date realTime;

    public ArrivalData(Date time, String placeName, Coordinate position, StationData station, String accessPointName, Date realTime) {
        this.time = time;
        this.placeName = placeName;
        this.position = position;
        this.station = station;
        this.accessPointName = accessPointName;
        this.realTime = realTime;
    }
}
