// Stand-in for the HERE SDK's MapOverlayType: the layer a map object would be drawn on. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

public enum MapOverlayType {
    BACKGROUND_OVERLAY, ROAD_OVERLAY, FOREGROUND_OVERLAY
}
