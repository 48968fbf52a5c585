// Stand-in for the HERE SDK's urban mobility Address: the name and coordinate of a place. No engine.
package com.here.android.mpa.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;

public class Address {
    private final String name;
    private final GeoCoordinate coordinate;

    public Address(String name, GeoCoordinate coordinate) {
        this.name = name;
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
