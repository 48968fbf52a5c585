// Stand-in for the HERE SDK's OnEngineInitListener: told the result of MapEngine/map fragment init. No engine: nothing is drawn.
package com.here.android.mpa.common;

public interface OnEngineInitListener {
    enum Error {
        NONE, UNKNOWN, MISSING_SERVICE
    }

    void onEngineInitializationCompleted(Error error);
}
