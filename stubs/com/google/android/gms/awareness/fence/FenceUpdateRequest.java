// Stand-in for Google Play services Awareness' FenceUpdateRequest, written from its caller
// ActivityRecognitionIntentService: an ordered list of fences to add (key, fence, intent) and keys
// to remove.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenceUpdateRequest {

    /** One add (fence set) or remove (fence null) for a key. */
    public static final class Update {
        public final String key;
        public final AwarenessFence fence;
        public final PendingIntent intent;

        Update(String key, AwarenessFence fence, PendingIntent intent) {
            this.key = key;
            this.fence = fence;
            this.intent = intent;
        }
    }

    private final List<Update> updates;

    FenceUpdateRequest(List<Update> updates) {
        this.updates = Collections.unmodifiableList(updates);
    }

    public List<Update> getUpdates() {
        return updates;
    }

    public static class Builder {
        private final List<Update> updates = new ArrayList<>();

        public Builder addFence(String key, AwarenessFence fence, PendingIntent intent) {
            updates.add(new Update(key, fence, intent));
            return this;
        }

        public Builder removeFence(String key) {
            updates.add(new Update(key, null, null));
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new ArrayList<>(updates));
        }
    }
}
