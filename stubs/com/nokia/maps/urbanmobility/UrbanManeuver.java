// Stand-in for the HERE SDK's internal UrbanManeuver: the data of a walking instruction of a section behind the public Maneuver. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Maneuver;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.ManeuverData;

public class UrbanManeuver {
    public static Creator<Maneuver, UrbanManeuver> cache;

    static {
        ClassInitializer.initialize(Maneuver.class);
    }

    public final String instruction;

    public UrbanManeuver(ManeuverData data) {
        instruction = data.instruction;
    }

    public static void setCache(Creator<Maneuver, UrbanManeuver> cache) {
        UrbanManeuver.cache = cache;
    }

    public static Maneuver toManeuver(UrbanManeuver impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
