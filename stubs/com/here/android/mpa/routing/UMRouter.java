// Stand-in for the HERE SDK's UMRouter: answers with a plain route along the waypoints, each leg walked, through the listener on the main thread. No engine: nothing is routed on roads or transit lines.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.urbanmobility.ErrorCode;
import com.nokia.maps.urbanmobility.PoiWarningState;
import com.nokia.maps.urbanmobility.UrbanRouteResult;

import java.util.ArrayList;
import java.util.List;

public class UMRouter {
    public interface Listener {
        void onProgress(int percent);

        void onCalculateRouteFinished(UMCalculateResult result, ErrorCode error);
    }

    private int pending;

    public UMRouter() {
    }

    public synchronized boolean isBusy() {
        return pending > 0;
    }

    /** A plan with fewer than two waypoints fails with INVALID_PARAMETERS and no results. */
    public void calculateRoute(RoutePlan plan, final Listener listener) {
        final List<UMRouteResult> results = new ArrayList<>();
        final ErrorCode error;
        if (plan.getWaypointCount() < 2) {
            error = ErrorCode.INVALID_PARAMETERS;
        } else {
            results.add(UrbanRouteResult.toUMRouteResult(new UrbanRouteResult(new PoiWarningState(plan))));
            error = ErrorCode.NONE;
        }
        synchronized (this) {
            pending++;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (UMRouter.this) {
                    pending--;
                }
                listener.onProgress(100);
                listener.onCalculateRouteFinished(new UMCalculateResult(results), error);
            }
        });
    }
}
