// Stand-in for the HERE SDK's RouteElement: one stretch of a plain route and the road element it runs on. No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;

import java.util.List;

public class RouteElement {
    private final RoadElement roadElement;

    RouteElement(RoadElement roadElement) {
        this.roadElement = roadElement;
    }

    public RoadElement getRoadElement() {
        return roadElement;
    }

    public List<GeoCoordinate> getGeometry() {
        return roadElement.getGeometry();
    }
}
