// Stand-in for the HERE SDK's internal UrbanRouteResponse: the urban routes a transit route request returned. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.UMRouteResult;

import urban.transit.client.api.request.model.RoutesData;
import urban.transit.client.api.request.model.SectionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UrbanRouteResponse {
    private final List<UMRouteResult> results = new ArrayList<>();

    public UrbanRouteResponse(RoutesData data, RoutePlan plan) {
        for (List<SectionData> sections : data.routes) {
            results.add(UrbanRouteResult.toUMRouteResult(new UrbanRouteResult(new PoiWarningState(plan, sections))));
        }
    }

    public List<UMRouteResult> getResults() {
        return Collections.unmodifiableList(results);
    }
}
