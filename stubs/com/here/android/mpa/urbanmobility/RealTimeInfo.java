// Stand-in for the HERE SDK's RealTimeInfo: live departure and arrival times (either may be null). No engine.
package com.here.android.mpa.urbanmobility;

import java.util.Date;

public class RealTimeInfo {
    private final Date departureTime;
    private final Date arrivalTime;

    public RealTimeInfo(Date departureTime, Date arrivalTime) {
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }
}
