// Stand-in for the HERE SDK's Departure: the public face of where and when a section starts (UrbanDeparture). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanDeparture;

public class Departure extends Arrival {
    static {
        UrbanDeparture.setCache(Departure::new);
    }

    Departure(UrbanDeparture impl) {
        super(impl);
    }
}
