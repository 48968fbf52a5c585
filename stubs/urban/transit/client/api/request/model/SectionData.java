// Stand-in for the urban transit client's SectionData: one section of a transit route. No service.
package urban.transit.client.api.request.model;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class SectionData {
    public final TextData name;
    public final ArrivalData arrival;
    public final DepartureData departure;
    public final Optional<GeometryData> geometry;
    public final List<FareData> fares;
    public final Optional<TransportMode> transportMode;
    public final List<StopData> stops;
    public final int stopCount;
    public final long duration;
    public final Optional<String> accessibility;
    public final List<ManeuverData> maneuvers;
    public final Collection<LinkData> links;
    public final Collection<AlertData> alerts;

    public SectionData(TextData name, ArrivalData arrival, DepartureData departure, GeometryData geometry, List<FareData> fares,
            TransportMode transportMode, List<StopData> stops, long duration, String accessibility, List<ManeuverData> maneuvers,
            Collection<LinkData> links, Collection<AlertData> alerts) {
        this.name = name;
        this.arrival = arrival;
        this.departure = departure;
        this.geometry = Optional.ofNullable(geometry);
        this.fares = fares;
        this.transportMode = Optional.ofNullable(transportMode);
        this.stops = stops;
        this.stopCount = stops.size();
        this.duration = duration;
        this.accessibility = Optional.ofNullable(accessibility);
        this.maneuvers = maneuvers;
        this.links = links;
        this.alerts = alerts;
    }
}
