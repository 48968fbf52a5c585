// Stand-in for the HERE SDK's RouteTta: a travel time in seconds. No engine.
package com.here.android.mpa.routing;

public class RouteTta {
    private final int duration;

    RouteTta(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
