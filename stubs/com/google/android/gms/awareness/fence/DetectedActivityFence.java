// Stand-in for Google Play services Awareness' DetectedActivityFence, written from its caller
// ActivityRecognitionIntentService: a fence that holds while one of the given activity types
// (the DetectedActivity constants) is detected.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.List;

public final class DetectedActivityFence {

    private DetectedActivityFence() {
    }

    public static AwarenessFence during(int... activityTypes) {
        List<Integer> types = new ArrayList<>();
        for (int type : activityTypes) {
            types.add(type);
        }
        return new AwarenessFence(types);
    }
}
