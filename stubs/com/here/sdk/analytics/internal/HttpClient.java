// Stand-in for the map SDK's analytics internals: an upload of analytics data. No native engine.
package com.here.sdk.analytics.internal;

public interface HttpClient {
    void send(String body);
}
