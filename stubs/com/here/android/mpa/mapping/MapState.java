// Stand-in for the HERE SDK's MapState: the map's centre, zoom, orientation and tilt after a transform. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public class MapState {
    private final GeoCoordinate center;
    private final double zoomLevel;
    private final float orientation;
    private final float tilt;

    MapState(GeoCoordinate center, double zoomLevel, float orientation, float tilt) {
        this.center = center;
        this.zoomLevel = zoomLevel;
        this.orientation = orientation;
        this.tilt = tilt;
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public float getOrientation() {
        return orientation;
    }

    public float getTilt() {
        return tilt;
    }
}
