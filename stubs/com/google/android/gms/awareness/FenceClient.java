// Stand-in for Google Play services Awareness' FenceClient, written from its caller
// ActivityRecognitionIntentService: it applies the adds and removes of a request to the fences it
// holds and answers with a finished task; a fence whose state changes sends its intent.
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient {

    /** Registered fences by key, each with the intent that would be sent when it fires. */
    private final Map<String, AwarenessFence> fences = new HashMap<>();
    private final Map<String, PendingIntent> intents = new HashMap<>();
    /** Each fence's state as last sensed; a new fence has none yet. */
    private final Map<String, Boolean> states = new HashMap<>();

    FenceClient() {
    }

    public synchronized Task<Void> updateFences(FenceUpdateRequest request) {
        for (FenceUpdateRequest.Update update : request.getUpdates()) {
            states.remove(update.key);
            if (update.fence != null) {
                fences.put(update.key, update.fence);
                intents.put(update.key, update.intent);
            } else {
                fences.remove(update.key);
                intents.remove(update.key);
            }
        }
        return Tasks.forResult(null);
    }

    /** Sends, with its key, the intent of each fence whose state this activity changes. */
    synchronized void sense(Context context, int activityType) {
        for (Map.Entry<String, AwarenessFence> fence : fences.entrySet()) {
            Boolean state = fence.getValue().activityTypes.contains(activityType);
            if (!state.equals(states.put(fence.getKey(), state))) {
                try {
                    // Only the key goes with the intent, whereas Awareness would also send the
                    // current and previous state and the update time.
                    intents.get(fence.getKey()).send(context, 0,
                            new Intent().putExtra(FenceState.EXTRA_FENCE_KEY, fence.getKey()));
                } catch (PendingIntent.CanceledException e) {
                    // a cancelled intent reaches no one, as on the device
                }
            }
        }
    }
}
