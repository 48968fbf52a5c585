// Stand-in for Google Play services Awareness' SnapshotClient, written from its caller
// MyFenceReceiver: with no sensing on the device there is no detected activity to report, so the
// response holds none.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {

    SnapshotClient() {
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        return Tasks.forResult(new DetectedActivityResponse(null));
    }
}
