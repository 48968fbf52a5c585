// Stand-in for the HERE SDK's DepartureBoard: the departures of a station. No engine.
package com.here.android.mpa.urbanmobility;

import java.util.Collections;
import java.util.List;

public class DepartureBoard {
    private final List<Departure> departures;

    public DepartureBoard(List<Departure> departures) {
        this.departures = departures;
    }

    public List<Departure> getDepartures() {
        return Collections.unmodifiableList(departures);
    }
}
