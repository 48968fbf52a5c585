// Stand-in for the HERE SDK's RouteElements: the elements of a route and its geometry. No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoPolyline;

import java.util.List;

public class RouteElements {
    private final List<RouteElement> elements;
    private final GeoPolyline geometry;

    RouteElements(List<RouteElement> elements, GeoPolyline geometry) {
        this.elements = elements;
        this.geometry = geometry;
    }

    public List<RouteElement> getElements() {
        return elements;
    }

    public GeoPolyline getGeometry() {
        return geometry;
    }
}
