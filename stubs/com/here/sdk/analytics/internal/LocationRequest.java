// Stand-in for the map SDK's analytics internals: a one-off request for the device's location. No native engine.
package com.here.sdk.analytics.internal;

public interface LocationRequest {
    void start();
}
