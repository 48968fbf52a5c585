// Stand-in for the HERE SDK's RouteResult: one result of a route calculation. No engine.
package com.here.android.mpa.routing;

import com.nokia.maps.Accessor;
import com.nokia.maps.Creator;
import com.nokia.maps.RouteResultImpl;

public class RouteResult {
    static {
        RouteResultImpl.setCreator(new Accessor<RouteResult, RouteResultImpl>() {
            @Override
            public RouteResultImpl get(RouteResult result) {
                return result.impl;
            }
        }, new Creator<RouteResult, RouteResultImpl>() {
            @Override
            public RouteResult create(RouteResultImpl impl) {
                return new RouteResult(impl);
            }
        });
    }

    final RouteResultImpl impl;

    RouteResult(RouteResultImpl impl) {
        this.impl = impl;
    }

    public Route getRoute() {
        return impl.getRoute();
    }
}
