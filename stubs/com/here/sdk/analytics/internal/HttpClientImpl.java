// Stand-in for the map SDK's analytics internals: the upload of analytics data. There is no analytics server in this build and nothing goes to an outside host: every upload reports an error. No native engine.
package com.here.sdk.analytics.internal;

public class HttpClientImpl implements HttpClient {
    private final String url;
    private final HttpClientListener listener;
    private final String userAgent;

    public HttpClientImpl(String url, HttpClientListener listener, String userAgent) {
        this.url = url;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public void send(String body) {
        // The body and userAgent go unused, unlike a real upload, which sends both.
        listener.onError("no analytics server: " + url);
    }
}
