// Stand-in for the HERE SDK's MapEngine: init always succeeds and a resource reference count is kept. No engine: nothing is drawn.
package com.here.android.mpa.common;

import android.content.Context;

/** The engine singleton; init reports OnEngineInitListener.Error.NONE to its listener. */
public class MapEngine {
    private static final MapEngine INSTANCE = new MapEngine();
    private static volatile boolean initialized;
    private static volatile boolean online = true;
    private static volatile boolean trafficInOfflineMode;
    /** The app's context from the last init: PositioningManager reads the device's GPS through it. */
    static volatile Context context;
    private int referenceCount;

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isOnlineEnabled() {
        return online;
    }

    public static void setOnline(boolean enabled) {
        online = enabled;
    }

    public static void enableTrafficInOfflineMode(boolean enabled) {
        trafficInOfflineMode = enabled;
    }

    /** Marks the engine initialised (the first init holds one resource reference) and reports NONE. */
    public void init(ApplicationContext applicationContext, OnEngineInitListener listener) {
        context = applicationContext.getContext().getApplicationContext();
        synchronized (this) {
            if (!initialized) {
                referenceCount = 1;
                initialized = true;
            }
        }
        // Always NONE in this stub; the HERE SDK's init reports an error when the engine cannot
        // start.
        if (listener != null) {
            listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
        }
    }

    public synchronized int getResourceReferenceCount() {
        return referenceCount;
    }

    public synchronized void onResume() {
        referenceCount++;
    }

    public synchronized void onPause() {
        if (referenceCount > 0) {
            referenceCount--;
        }
    }
}
