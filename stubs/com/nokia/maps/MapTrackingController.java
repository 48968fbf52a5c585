// Stand-in for the HERE SDK's internal MapTrackingController: centres the map on each position it is given (adjusted by its guidance listener). No engine: nothing is drawn.
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;

public class MapTrackingController {
    private final Map map;
    private GuidanceListener listener;
    private boolean tracking;

    private MapTrackingController(Map map) {
        this.map = map;
    }

    public static MapTrackingController create(Map trackingContext) {
        return new MapTrackingController(trackingContext);
    }

    public void setListener(GuidanceListener listener) {
        this.listener = listener;
    }

    public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean mapMatched) {
        if (position == null || !position.isValid()) {
            return;
        }
        GeoCoordinate center = listener != null ? listener.adjustCoordinate(position) : position.getCoordinate();
        map.setCenter(center, Map.Animation.NONE);
        tracking = true;
    }

    public boolean isTracking() {
        return tracking;
    }
}
