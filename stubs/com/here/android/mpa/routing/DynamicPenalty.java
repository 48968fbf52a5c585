// Stand-in for the HERE SDK's DynamicPenalty: keeps the penalties set (the plain router routes straight and ignores them). No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.RoadElement;

import java.util.ArrayList;
import java.util.List;

public class DynamicPenalty {
    private Route.TrafficPenaltyMode trafficPenaltyMode = Route.TrafficPenaltyMode.DISABLED;
    private final List<RoadElement> penalizedRoads = new ArrayList<>();

    public DynamicPenalty() {
    }

    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) {
        trafficPenaltyMode = mode;
    }

    public Route.TrafficPenaltyMode getTrafficPenaltyMode() {
        return trafficPenaltyMode;
    }

    /**
     * This stub ignores direction and speed; the SDK applies that speed to the road in that
     * direction.
     */
    public void addRoadPenalty(RoadElement road, DrivingDirection direction, int speed) {
        penalizedRoads.add(road);
    }
}
