// Stand-in for the HERE SDK's UMRoute: an urban mobility route, a plain route along the waypoints made of sections. No engine: nothing is routed on roads or transit lines.
package com.here.android.mpa.routing;

import com.here.android.mpa.urbanmobility.RouteSection;
import com.nokia.maps.urbanmobility.PoiWarningState;

import java.util.List;

public class UMRoute extends Route {
    static {
        PoiWarningState.setCache(UMRoute::new);
    }

    UMRoute(PoiWarningState impl) {
        super(impl);
    }

    public List<RouteSection> getSections() {
        return ((PoiWarningState) impl).getSections();
    }
}
