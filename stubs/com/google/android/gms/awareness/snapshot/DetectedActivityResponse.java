// Stand-in for Google Play services Awareness' DetectedActivityResponse, written from its caller
// MyFenceReceiver: it carries the activity recognition result of a snapshot, or null.
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.location.ActivityRecognitionResult;

public class DetectedActivityResponse {

    private final ActivityRecognitionResult result;

    public DetectedActivityResponse(ActivityRecognitionResult result) {
        this.result = result;
    }

    public ActivityRecognitionResult getActivityRecognitionResult() {
        return result;
    }
}
