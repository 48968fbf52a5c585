// Stand-in for Google Play services Awareness' SnapshotClient, written from its caller
// MyFenceReceiver: it reports the activity last fed to Awareness, or none.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {

    SnapshotClient() {
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        return Tasks.forResult(new DetectedActivityResponse(Awareness.sensed));
    }
}
