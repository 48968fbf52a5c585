// Stand-in for the HERE SDK's LocationDataSource: the base type of the sources PositioningManager can be set to. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** A source of positions; the stand-in reads only the device's GPS (PositioningManager). */
public abstract class LocationDataSource {
    protected LocationDataSource() {
    }
}
