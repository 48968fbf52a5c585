// Stand-in for the HERE SDK's MapLabeledMarker: a marker with a label text per language. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.HashMap;

public class MapLabeledMarker extends MapMarker {
    private final java.util.Map<String, String> labels = new HashMap<>();
    private float fontScalingFactor = 1f;

    public MapLabeledMarker(GeoCoordinate coordinate) {
        super(coordinate, new MapMarker().getIcon());
    }

    /** language: a MARC code such as "ger". */
    public MapLabeledMarker setLabelText(String language, String text) {
        labels.put(language, text);
        return this;
    }

    public MapLabeledMarker setFontScalingFactor(float factor) {
        this.fontScalingFactor = factor;
        return this;
    }
}
