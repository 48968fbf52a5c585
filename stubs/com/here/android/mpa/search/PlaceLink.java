// Stand-in for the HERE SDK's PlaceLink: a search hit with position, title and vicinity text. No engine: nothing is drawn.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class PlaceLink {
    private final GeoCoordinate position;
    private final String title;
    private final String vicinity;

    public PlaceLink(GeoCoordinate position, String title, String vicinity) {
        this.position = position;
        this.title = title;
        this.vicinity = vicinity;
    }

    public GeoCoordinate getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getVicinity() {
        return vicinity;
    }
}
