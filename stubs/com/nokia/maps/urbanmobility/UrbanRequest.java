// Stand-in for the HERE SDK's internal UrbanRequest: an urban mobility route request task for a route plan. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.urbanmobility.RequestManager;

import transit.client.mobility.api.core.Parser;
import transit.client.mobility.api.core.Request;
import urban.transit.client.api.request.RoutesParser;
import urban.transit.client.api.request.model.RoutesData;

public abstract class UrbanRequest<R extends Request> extends UrbanMobilityTask<UrbanRouteResponse, RoutesData, R> {
    /** The feature id the permission check of route requests asks for. */
    public static final int REQUEST_ID = 45;

    public final RoutePlan plan;

    public UrbanRequest(R request, RoutePlan plan, RequestManager.ResponseListener<UrbanRouteResponse> listener) {
        super(REQUEST_ID, request, listener);
        this.plan = plan;
    }

    public abstract void setRouteCount(int routeCount);

    @Override
    public void finish() {
    }

    @Override
    public UrbanRouteResponse convertResult(RoutesData result) {
        return new UrbanRouteResponse(result, plan);
    }

    @Override
    public Parser<RoutesData, R> getParser() {
        return new RoutesParser<R>();
    }
}
