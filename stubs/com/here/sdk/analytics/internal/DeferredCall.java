// Stand-in for the map SDK's analytics internals: a call scheduled for later. No native engine.
package com.here.sdk.analytics.internal;

public interface DeferredCall {
    void cancel();
}
