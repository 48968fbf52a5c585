// Stand-in for the HERE SDK's internal park-and-ride options: turns ParkAndRideRouteOptions into request parameters. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.ParkAndRideRouteOptions;

import urban.transit.client.api.request.ParkAndRideParams;

public class UrbanParkAndRideOptions {
    private final ParkAndRideRouteOptions options;

    private UrbanParkAndRideOptions(ParkAndRideRouteOptions options) {
        this.options = options;
    }

    public static UrbanParkAndRideOptions get(ParkAndRideRouteOptions options) {
        return new UrbanParkAndRideOptions(options);
    }

    /** The options hold no settings, so the parameters are the defaults. */
    public ParkAndRideParams toRequestOptions() {
        return new ParkAndRideParams();
    }
}
