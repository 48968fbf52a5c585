// Stand-in for the HERE SDK's UMRouteResult: one result of an urban mobility route calculation (UrbanRouteResult). No engine.
package com.here.android.mpa.routing;

import com.nokia.maps.urbanmobility.UrbanRouteResult;

public class UMRouteResult extends RouteResult {
    static {
        UrbanRouteResult.setCache(UMRouteResult::new);
    }

    UMRouteResult(UrbanRouteResult impl) {
        super(impl);
    }

    public UMRoute getUMRoute() {
        return ((UrbanRouteResult) impl).getRoute();
    }
}
