// Stand-in for the HERE SDK's internal WalkSpeedMapper: a walk time multiplier as a walk speed (more time is slower). No engine.
package com.nokia.maps.urbanmobility;

import urban.transit.client.api.request.model.WalkSpeed;

public class WalkSpeedMapper {
    public static WalkSpeed fromMultiplier(float multiplier) {
        if (multiplier > 1.2f) {
            return WalkSpeed.SLOW;
        }
        if (multiplier < 0.8f) {
            return WalkSpeed.FAST;
        }
        return WalkSpeed.NORMAL;
    }
}
