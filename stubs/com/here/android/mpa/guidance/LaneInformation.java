// Stand-in for the HERE SDK's LaneInformation: lane data at a maneuver (the plain route has none). No engine.
package com.here.android.mpa.guidance;

public class LaneInformation {
    LaneInformation() {
    }
}
