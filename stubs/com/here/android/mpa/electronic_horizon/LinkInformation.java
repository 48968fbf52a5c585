// Stand-in for the HERE SDK's LinkInformation: the attributes of a road link. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

public class LinkInformation {
    private final float speedLimitMetersPerSecond;

    LinkInformation(float speedLimitMetersPerSecond) {
        this.speedLimitMetersPerSecond = speedLimitMetersPerSecond;
    }

    public float getSpeedLimitMetersPerSecond() {
        return speedLimitMetersPerSecond;
    }
}
