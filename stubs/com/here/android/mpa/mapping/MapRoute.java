// Stand-in for the HERE SDK's MapRoute: a Route shown on the map, with its colour. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {
    private final Route route;
    private int color;
    private boolean maneuverNumberVisible;

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public MapRoute setColor(int color) {
        this.color = color;
        return this;
    }

    public MapRoute setManeuverNumberVisible(boolean visible) {
        this.maneuverNumberVisible = visible;
        return this;
    }
}
