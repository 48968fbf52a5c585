// Stand-in for the map SDK's analytics internals: told when a deferred call is due. No native engine.
package com.here.sdk.analytics.internal;

public interface DeferredCallListener {
    void onDeferredCall();
}
