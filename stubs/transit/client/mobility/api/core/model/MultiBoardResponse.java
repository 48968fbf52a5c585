// Stand-in for the transit client library's MultiBoardResponse: the departure boards of several stations. No service.
package transit.client.mobility.api.core.model;

import urban.transit.client.api.request.model.DepartureData;
import urban.transit.client.api.request.model.StationData;

import java.util.List;

public class MultiBoardResponse {
    public static class Board {
        public final StationData station;
        public final List<DepartureData> departures;

        public Board(StationData station, List<DepartureData> departures) {
            this.station = station;
            this.departures = departures;
        }
    }

    public final List<Board> boards;

    public MultiBoardResponse(List<Board> boards) {
        this.boards = boards;
    }
}
