// Stand-in for the HERE SDK's Maneuver: the public face of a walking instruction of a section (UrbanManeuver). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanManeuver;

public class Maneuver {
    static {
        UrbanManeuver.setCache(Maneuver::new);
    }

    private final UrbanManeuver impl;

    Maneuver(UrbanManeuver impl) {
        this.impl = impl;
    }
}
