// Stand-in for the HERE SDK's Station: the public face of a transit station (UrbanStation). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanStation;

public class Station {
    static {
        UrbanStation.setCache(Station::new);
    }

    private final UrbanStation impl;

    Station(UrbanStation impl) {
        this.impl = impl;
    }

    public Address getAddress() {
        return impl.getAddress();
    }
}
