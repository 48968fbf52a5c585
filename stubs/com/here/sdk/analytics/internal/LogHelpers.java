// Stand-in for the map SDK's analytics internals: logging helpers (to Android's log). No native engine.
package com.here.sdk.analytics.internal;

import android.util.Log;

public final class LogHelpers {
    private LogHelpers() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
