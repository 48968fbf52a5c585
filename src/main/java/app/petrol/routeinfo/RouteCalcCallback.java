/*
 * Route calculation callback that passes the result to RouteManager's shared handler and then lets
 * the controller process the pending element it was created for.
 */
package app.petrol.routeinfo;

import android.app.Activity;

import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.UMCalculateResult;
import com.here.android.mpa.urbanmobility.ErrorCode;

import app.destinations.RouteManager;

import java.util.List;

public class RouteCalcCallback implements RouteManager.RouteCallback {


        public final BasePetrolPanel controller;
        public final BasePetrolPanel.PendingElement pending;


        public RouteCalcCallback(BasePetrolPanel controller, BasePetrolPanel.PendingElement pending) {
            this.controller = controller;
            this.pending = pending;
        }


        @Override
        public void onRouteResult(Activity activity, List<RouteResult> error, RoutingError routingError, UMCalculateResult umCalculateResult, ErrorCode errorCode, RouteManager.RecalcMode recalcMode) {

            // Only the result list and the routing error are passed on. The urban mobility result
            // and the error code are replaced by null, and the mode is NO whatever recalcMode was
            // received.
            RouteManager.onRouteResult(activity, error, routingError, null, null, RouteManager.RecalcMode.NO);

            // Runs after the result has been handled, whether or not routing failed.
            controller.handlePending(pending);

        }
    }
