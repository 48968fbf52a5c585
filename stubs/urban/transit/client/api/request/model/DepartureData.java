// Stand-in for the urban transit client's DepartureData: when and where a section starts, with its transport and frequency when known. No service.
package urban.transit.client.api.request.model;

import java.util.Date;
import java.util.Optional;

public class DepartureData extends ArrivalData {
    public final Optional<TransportData> transport;
    public final Optional<FrequencyData> frequency;

    public DepartureData(Date time, String placeName, Coordinate position, StationData station, String accessPointName, Date realTime,
            TransportData transport, FrequencyData frequency) {
        super(time, placeName, position, station, accessPointName, realTime);
        this.transport = Optional.ofNullable(transport);
        this.frequency = Optional.ofNullable(frequency);
    }
}
