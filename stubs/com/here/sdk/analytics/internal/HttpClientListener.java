// Stand-in for the map SDK's analytics internals: told how an upload of analytics data ended. No native engine.
package com.here.sdk.analytics.internal;

public interface HttpClientListener {
    void onResponse(int statusCode, String body);

    void onError(String message);
}
