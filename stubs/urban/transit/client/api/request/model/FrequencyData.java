// Stand-in for the urban transit client's FrequencyData: departure intervals in minutes (each may be absent) and alternative departures. No service.
package urban.transit.client.api.request.model;

import java.util.List;
import java.util.Optional;

public class FrequencyData {
    public final Optional<Integer> minInterval;
    public final Optional<Integer> maxInterval;
    public final Optional<Integer> peakInterval;
    public final Optional<Integer> offPeakInterval;
    public final List<AlternativeDepartureData> alternatives;

    public FrequencyData(Integer minInterval, Integer maxInterval, Integer peakInterval, Integer offPeakInterval, List<AlternativeDepartureData> alternatives) {
        this.minInterval = Optional.ofNullable(minInterval);
        this.maxInterval = Optional.ofNullable(maxInterval);
        this.peakInterval = Optional.ofNullable(peakInterval);
        this.offPeakInterval = Optional.ofNullable(offPeakInterval);
        this.alternatives = alternatives;
    }
}
