// Stand-in for the HERE SDK's internal RouteSimulationSource: a location source meant to drive along an FTCR route; the route's geometry is native, so it feeds nothing. No engine.
package com.nokia.maps;

import com.here.android.mpa.common.LocationDataSource;

public class RouteSimulationSource extends LocationDataSource {
    private final FTCRRouteImpl route;
    private final int speed;
    private boolean stopped;

    public RouteSimulationSource(FTCRRouteImpl route, int speed) {
        this.route = route;
        this.speed = speed;
    }

    public void stop() {
        stopped = true;
    }
}
