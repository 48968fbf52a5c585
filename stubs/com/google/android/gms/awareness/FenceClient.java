// Stand-in for Google Play services Awareness' FenceClient, written from its caller
// ActivityRecognitionIntentService: it applies the adds and removes of a request to the fences it
// holds and answers with a finished task.
package com.google.android.gms.awareness;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient {

    /** Registered fences by key, each with the intent that would be sent when it fires. */
    private final Map<String, AwarenessFence> fences = new HashMap<>();
    private final Map<String, PendingIntent> intents = new HashMap<>();

    FenceClient() {
    }

    public synchronized Task<Void> updateFences(FenceUpdateRequest request) {
        for (FenceUpdateRequest.Update update : request.getUpdates()) {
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
}
