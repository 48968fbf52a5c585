// Stand-in for Google Play services Awareness' AwarenessFence, written from its caller
// ActivityRecognitionIntentService: a condition built from detected-activity types, and the "or"
// of such conditions.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AwarenessFence {

    /** Activity types this fence matches; for an "or" fence, the union of its parts. */
    public final List<Integer> activityTypes;

    AwarenessFence(List<Integer> activityTypes) {
        this.activityTypes = Collections.unmodifiableList(activityTypes);
    }

    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        List<Integer> types = new ArrayList<>();
        for (AwarenessFence fence : fences) {
            types.addAll(fence.activityTypes);
        }
        return new AwarenessFence(types);
    }
}
