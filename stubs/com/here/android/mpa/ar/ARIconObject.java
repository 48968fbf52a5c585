// Stand-in for the HERE SDK's ARIconObject: an icon at a coordinate for the camera (AR) view. No engine: nothing is drawn.
package com.here.android.mpa.ar;

import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class ARIconObject {
    private final GeoCoordinate coordinate;
    private final View view;
    private final Image icon;

    public ARIconObject(GeoCoordinate coordinate, View view, Image icon) {
        this.coordinate = coordinate;
        this.view = view;
        this.icon = icon;
    }
}
