// Stand-in for the map SDK's analytics internals: told the result of a location request (null when none is known). No native engine.
package com.here.sdk.analytics.internal;

import android.location.Location;

public interface LocationRequestListener {
    void onLocation(Location location);
}
