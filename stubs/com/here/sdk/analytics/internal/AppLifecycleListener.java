// Stand-in for the map SDK's analytics internals: told when the app comes to the foreground or goes to the background. No native engine.
package com.here.sdk.analytics.internal;

public interface AppLifecycleListener {
    void onEnterForeground();

    void onEnterBackground();
}
