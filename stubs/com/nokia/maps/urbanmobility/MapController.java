// Stand-in for the HERE SDK's internal feature-permission gate of urban mobility requests: the stand-in holds no licence, so every check is denied. No engine.
package com.nokia.maps.urbanmobility;

public abstract class MapController {
    public final int[] requestIds;

    public MapController(int[] requestIds) {
        this.requestIds = requestIds;
    }

    public abstract void onDenied();

    public abstract void onGranted();

    public void check() {
        onDenied();
    }
}
