// Stand-in for the HERE SDK's ParkAndRideRouteOptions: park-and-ride settings of an urban route (none are set). No engine.
package com.here.android.mpa.urbanmobility;

public class ParkAndRideRouteOptions {
}
