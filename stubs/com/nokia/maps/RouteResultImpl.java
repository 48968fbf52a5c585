// Stand-in for the HERE SDK's internal RouteResultImpl: holds the route of a routing result. No engine.
package com.nokia.maps;

import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;

public class RouteResultImpl {
    private static Creator<RouteResult, RouteResultImpl> creator;
    private static Accessor<RouteResult, RouteResultImpl> accessor;

    static {
        ClassInitializer.initialize(RouteResult.class);
    }

    private RouteImpl route;

    public RouteResultImpl() {
    }

    public RouteResultImpl(RouteResult result) {
        route = get(result).route;
    }

    public static void setCreator(Accessor<RouteResult, RouteResultImpl> resultAccessor, Creator<RouteResult, RouteResultImpl> resultCreator) {
        accessor = resultAccessor;
        creator = resultCreator;
    }

    public static RouteResult toRouteResult(RouteResultImpl impl) {
        return impl != null ? creator.create(impl) : null;
    }

    public static RouteResultImpl get(RouteResult result) {
        return result != null ? accessor.get(result) : null;
    }

    public void setRoute(RouteImpl route) {
        this.route = route;
    }

    public Route getRoute() {
        return RouteImpl.toRoute(route);
    }
}
