// Stand-in for the HERE SDK's internal GuidanceListener: what a map tracking controller asks of the guidance it follows. No engine.
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;

public interface GuidanceListener {
    class GuidanceEvent {
    }

    GeoCoordinate adjustCoordinate(GeoPosition position);

    void onGuidanceEvent(GuidanceEvent event);

    boolean isGuiding(GeoPosition position);
}
