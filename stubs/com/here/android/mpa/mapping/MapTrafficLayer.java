// Stand-in for the HERE SDK's MapTrafficLayer: keeps the lowest severity to show. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

public class MapTrafficLayer {
    private TrafficEvent.Severity displayFilter = TrafficEvent.Severity.NORMAL;

    MapTrafficLayer() {
    }

    public synchronized boolean setDisplayFilter(TrafficEvent.Severity severity) {
        displayFilter = severity;
        return true;
    }
}
