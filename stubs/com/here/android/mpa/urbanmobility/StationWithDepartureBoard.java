// Stand-in for the HERE SDK's StationWithDepartureBoard: a station and its departure board. No engine.
package com.here.android.mpa.urbanmobility;

public class StationWithDepartureBoard {
    private final Station station;
    private final DepartureBoard departureBoard;

    public StationWithDepartureBoard(Station station, DepartureBoard departureBoard) {
        this.station = station;
        this.departureBoard = departureBoard;
    }

    public DepartureBoard getDepartureBoard() {
        return departureBoard;
    }
}
