// Stand-in for the HERE SDK's internal MultiBoardResultImpl: the stations and departure boards of a board response behind the public MultiBoardResult. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Departure;
import com.here.android.mpa.urbanmobility.DepartureBoard;
import com.here.android.mpa.urbanmobility.MultiBoardResult;
import com.here.android.mpa.urbanmobility.StationWithDepartureBoard;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import transit.client.mobility.api.core.model.MultiBoardResponse;
import urban.transit.client.api.request.model.DepartureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiBoardResultImpl {
    public static Creator<MultiBoardResult, MultiBoardResultImpl> cache;

    static {
        ClassInitializer.initialize(MultiBoardResult.class);
    }

    private final List<StationWithDepartureBoard> stations = new ArrayList<>();

    public MultiBoardResultImpl(MultiBoardResponse response) {
        for (MultiBoardResponse.Board board : response.boards) {
            List<Departure> departures = new ArrayList<>(board.departures.size());
            for (DepartureData departure : board.departures) {
                departures.add(UrbanDeparture.toDeparture(new UrbanDeparture(departure)));
            }
            stations.add(new StationWithDepartureBoard(UrbanStation.toStation(new UrbanStation(board.station)), new DepartureBoard(departures)));
        }
    }

    public List<StationWithDepartureBoard> getStations() {
        return Collections.unmodifiableList(stations);
    }

    public static void setCache(Creator<MultiBoardResult, MultiBoardResultImpl> cache) {
        MultiBoardResultImpl.cache = cache;
    }

    public static MultiBoardResult create(MultiBoardResultImpl impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
