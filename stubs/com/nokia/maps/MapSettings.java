// Stand-in for the HERE SDK's internal MapSettings: request callbacks are delivered on the main thread. No engine.
package com.nokia.maps;

public class MapSettings {
    public static boolean useMainThreadCallbacks() {
        return true;
    }
}
