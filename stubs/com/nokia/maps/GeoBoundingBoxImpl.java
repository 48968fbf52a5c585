// Stand-in for the HERE SDK's internal GeoBoundingBoxImpl: a box as the native side hands it over. No engine.
package com.nokia.maps;

import com.here.android.mpa.common.GeoBoundingBox;

public class GeoBoundingBoxImpl {
    public final GeoCoordinateImpl topLeft;
    public final GeoCoordinateImpl bottomRight;

    public GeoBoundingBoxImpl(GeoCoordinateImpl topLeft, GeoCoordinateImpl bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public static GeoBoundingBox create(GeoBoundingBoxImpl impl) {
        return impl != null ? new GeoBoundingBox(GeoCoordinateImpl.create(impl.topLeft), GeoCoordinateImpl.create(impl.bottomRight)) : null;
    }
}
