/*
 * Receives the broadcasts registered in ActivityRecognitionIntentService and passes each one to
 * its handleActivityResult. A fence event under the key "poibase.drivingFence" only signals that
 * one of the watched activities changed state, so the current activity is fetched with a snapshot
 * request. A broadcast that carries a recognition result, as plain activity updates do, is handled
 * directly.
 */
package de.calrenix.poibase.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.SnapshotClient;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.tasks.OnSuccessListener;

public class MyFenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        FenceState fenceState = FenceState.extract(intent);
        String fenceKey = fenceState.getFenceKey();

        // The key is compared case-insensitively; a null key falls through to the direct-result
        // check.
        if (fenceKey != null && "poibase.drivingFence".compareToIgnoreCase(fenceKey) == 0) {
            SnapshotClient client = Awareness.getSnapshotClient(context);
            client.getDetectedActivity().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    DetectedActivityResponse fenceResponse = (DetectedActivityResponse) result;
                    // r stays null when the snapshot has no result, and handleActivityResult then
                    // returns at once.
                    ActivityRecognitionResult r = null;
                    if (fenceResponse.getActivityRecognitionResult() != null)
                        r = fenceResponse.getActivityRecognitionResult();

                    ActivityRecognitionIntentService.handleActivityResult(context, r);
                }
            });
        } else if (ActivityRecognitionResult.hasResult(intent)) {
            // Ergebnis direkt im Intent
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            ActivityRecognitionIntentService.handleActivityResult(context, result);
        }
    }
}
