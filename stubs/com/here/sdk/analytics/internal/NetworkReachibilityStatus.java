// Stand-in for the map SDK's analytics internals: how the network can be reached. No native engine.
package com.here.sdk.analytics.internal;

public enum NetworkReachibilityStatus {
    NOT_REACHABLE, REACHABLE_VIA_WIFI, REACHABLE_VIA_WWAN
}
