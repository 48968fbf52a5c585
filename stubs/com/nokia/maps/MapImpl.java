// Stand-in for the HERE SDK's internal MapImpl: the map behind a public Map, for tracking. No engine: nothing is drawn.
package com.nokia.maps;

import com.here.android.mpa.mapping.Map;

public class MapImpl {
    private final Map map;

    private MapImpl(Map map) {
        this.map = map;
    }

    public static MapImpl get(Map map) {
        return map != null ? new MapImpl(map) : null;
    }

    /** The tracking context of a map is the map itself. */
    public Map getTrackingContext() {
        return map;
    }
}
