// Stand-in for the urban transit client's AlternativeDepartureData: another departure time of the same line. No service.
package urban.transit.client.api.request.model;

import java.util.Date;

public class AlternativeDepartureData {
    public final Date time;

    public AlternativeDepartureData(Date time) {
        this.time = time;
    }
}
