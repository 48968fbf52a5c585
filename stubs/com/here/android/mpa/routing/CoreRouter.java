// Stand-in for the HERE SDK's CoreRouter: answers with a plain route along the waypoints, through the listener on the main thread. No engine: nothing is routed on roads.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.nokia.maps.RouteImpl;
import com.nokia.maps.RouteResultImpl;

import java.util.ArrayList;
import java.util.List;

public class CoreRouter implements Router<List<RouteResult>, RoutingError> {
    public enum Connectivity {
        DEFAULT,
        ONLINE,
        OFFLINE
    }

    public interface Listener extends Router.Listener<List<RouteResult>, RoutingError> {
    }

    private DynamicPenalty dynamicPenalty = new DynamicPenalty();
    private Connectivity connectivity = Connectivity.DEFAULT;
    private int pending;

    public CoreRouter() {
    }

    public CoreRouter setDynamicPenalty(DynamicPenalty penalty) {
        dynamicPenalty = penalty;
        return this;
    }

    /**
     * The connectivity is kept but never read here; the SDK uses it to choose online or offline
     * routing.
     */
    public CoreRouter setConnectivity(Connectivity connectivity) {
        this.connectivity = connectivity;
        return this;
    }

    public synchronized boolean isBusy() {
        return pending > 0;
    }

    /** A plan with fewer than two waypoints fails with INVALID_PARAMETERS and an empty list. */
    public void calculateRoute(RoutePlan plan, final Router.Listener<List<RouteResult>, RoutingError> listener) {
        final List<RouteResult> results = new ArrayList<>();
        final RoutingError error;
        if (plan.getWaypointCount() < 2) {
            error = RoutingError.INVALID_PARAMETERS;
        } else {
            RouteResultImpl result = new RouteResultImpl();
            result.setRoute(new RouteImpl(plan));
            results.add(RouteResultImpl.toRouteResult(result));
            error = RoutingError.NONE;
        }
        synchronized (this) {
            pending++;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (CoreRouter.this) {
                    pending--;
                }
                listener.onProgress(100);
                listener.onCalculateRouteFinished(results, error);
            }
        });
    }
}
