// Stand-in for the HERE SDK's ReverseGeocodeRequest: without address data it answers the coordinate with an empty address. No engine: nothing is drawn.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class ReverseGeocodeRequest extends Request<Location> {
    private final GeoCoordinate coordinate;

    public ReverseGeocodeRequest(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    protected Location compute() {
        return new Location(new GeoCoordinate(coordinate), new Address("", "", "", "", "", ""));
    }
}
