// Stand-in for the HERE SDK's MapPolyline: a GeoPolyline with colour and width. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolyline;

public class MapPolyline extends MapObject {
    private final GeoPolyline polyline;
    private int lineColor;
    private int lineWidth;

    public MapPolyline(GeoPolyline polyline) {
        this.polyline = polyline;
    }

    public MapPolyline setLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public MapPolyline setLineWidth(int width) {
        this.lineWidth = width;
        return this;
    }

    @Override
    public MapPolyline setVisibleMask(int from, int to) {
        super.setVisibleMask(from, to);
        return this;
    }

    @Override
    public MapPolyline unsetVisibleMask(int from, int to) {
        super.unsetVisibleMask(from, to);
        return this;
    }
}
