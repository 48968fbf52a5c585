// Stand-in for the HERE SDK's UMRouteOptions: route options with the transit settings at their defaults. No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.urbanmobility.ParkAndRideRouteOptions;
import com.here.android.mpa.urbanmobility.TransportType;

import java.util.Date;
import java.util.EnumSet;

public class UMRouteOptions extends RouteOptions {
    public UMRouteOptions(RouteOptions options) {
        super(options);
    }

    public boolean isStrictRouteCountEnabled() {
        return false;
    }

    /** No unit system is set, so requests keep their default. */
    public Object getUnits() {
        return null;
    }

    public ParkAndRideRouteOptions getParkAndRideRouteOptions() {
        return null;
    }

    /** Null: the allowed transports follow the public transport types of the options. */
    public EnumSet<TransportType> getAllowedTransports() {
        return null;
    }

    public Object getTransitOptions() {
        return null;
    }

    public float getTransitWalkTimeMultiplier() {
        return 1.0f;
    }

    /** -1: no limit. */
    public int getTransitWalkMaxDistance() {
        return -1;
    }

    /** No time is set: time is left as given and the type is null. */
    public RouteOptions.TimeType getTime(Date time) {
        return null;
    }
}
