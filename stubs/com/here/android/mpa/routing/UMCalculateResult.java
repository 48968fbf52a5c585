// Stand-in for the HERE SDK's UMCalculateResult: the results of an urban mobility route calculation. No engine.
package com.here.android.mpa.routing;

import java.util.List;

public class UMCalculateResult {
    private final List<UMRouteResult> results;

    UMCalculateResult(List<UMRouteResult> results) {
        this.results = results;
    }

    public List<UMRouteResult> getResults() {
        return results;
    }
}
