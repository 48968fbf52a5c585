// Stand-in for the HERE SDK's Venue: a building with its bounding box. No engine: nothing is drawn.
package com.here.android.mpa.venues3d;

import com.here.android.mpa.common.GeoBoundingBox;

public class Venue {
    private final GeoBoundingBox boundingBox;

    public Venue(GeoBoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public GeoBoundingBox getBoundingBox() {
        return boundingBox;
    }
}
