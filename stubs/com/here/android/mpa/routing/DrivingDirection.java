// Stand-in for the HERE SDK's DrivingDirection: the direction a road penalty applies to. No engine.
package com.here.android.mpa.routing;

public enum DrivingDirection {
    DIR_FORWARD,
    DIR_BACKWARD,
    DIR_BOTH
}
