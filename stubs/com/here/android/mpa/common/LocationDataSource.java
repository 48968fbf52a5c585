// Stand-in for the HERE SDK's LocationDataSource: the base type of the sources PositioningManager can be set to. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** A source of positions; the stand-in's sources deliver through PositioningManager.feedPosition. */
public abstract class LocationDataSource {
    protected LocationDataSource() {
    }
}
