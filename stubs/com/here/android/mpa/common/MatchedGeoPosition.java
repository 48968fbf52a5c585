// Stand-in for the HERE SDK's MatchedGeoPosition: a GeoPosition said to lie on a road. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** A fix matched to a road; the stand-in does no matching itself. */
public class MatchedGeoPosition extends GeoPosition {
    public MatchedGeoPosition(GeoCoordinate coordinate, double heading, double speed, float accuracy) {
        super(coordinate, heading, speed, accuracy);
    }
}
