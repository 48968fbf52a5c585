// Stand-in for the HERE SDK's GeoPolygon: the list of corner points it is given. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

/** A closed outline through the points added, in order. */
public class GeoPolygon {
    private final List<GeoCoordinate> points = new ArrayList<>();

    public GeoPolygon() {
    }

    public GeoPolygon(List<GeoCoordinate> points) {
        for (GeoCoordinate p : points) {
            add(p);
        }
    }

    public void add(GeoCoordinate point) {
        points.add(new GeoCoordinate(point));
    }
}
