// Stand-in for the HERE SDK's search Location: a place with its address. No engine: nothing is drawn.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class Location {
    private final GeoCoordinate coordinate;
    private final Address address;

    public Location(GeoCoordinate coordinate, Address address) {
        this.coordinate = coordinate;
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
