// Stand-in for the map SDK's analytics internals: the kinds of analytics event. No native engine.
package com.here.sdk.analytics.internal;

public enum EventType {
    SDK, IDENTIFY, TRACK, PAGE, SCREEN
}
