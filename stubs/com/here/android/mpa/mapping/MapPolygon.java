// Stand-in for the HERE SDK's MapPolygon: a GeoPolygon with colours. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolygon;

public class MapPolygon extends MapObject {
    private final GeoPolygon polygon;
    private int fillColor;
    private int lineColor;
    private int lineWidth;

    public MapPolygon(GeoPolygon polygon) {
        this.polygon = polygon;
    }

    public MapPolygon setFillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public MapPolygon setLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public MapPolygon setLineWidth(int width) {
        this.lineWidth = width;
        return this;
    }
}
