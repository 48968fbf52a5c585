// Stand-in for the HERE SDK's TrafficNotification: a traffic event on the route (the stand-in has no traffic). No engine.
package com.here.android.mpa.guidance;

public class TrafficNotification {
    TrafficNotification() {
    }
}
