// Stand-in for the HERE SDK's LocationDataSourceDevice: the device source, PositioningManager's default. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** The device's own positioning: PositioningManager takes its GPS fixes. */
public class LocationDataSourceDevice extends LocationDataSource {
    private static final LocationDataSourceDevice INSTANCE = new LocationDataSourceDevice();

    private LocationDataSourceDevice() {
    }

    public static LocationDataSourceDevice getInstance() {
        return INSTANCE;
    }
}
