// Stand-in for Google Play services Awareness (a device service that no registry serves), written
// from its callers: ActivityRecognitionIntentService and MyFenceReceiver. Plain stand-in: it keeps
// the fences it is given but never senses anything on the device, so no fence ever fires.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {

    private static FenceClient fenceClient;

    private Awareness() {
    }

    /** One client a process, so a fence added on one call can be removed on a later one. */
    public static synchronized FenceClient getFenceClient(Context context) {
        if (fenceClient == null) {
            fenceClient = new FenceClient();
        }
        return fenceClient;
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        return new SnapshotClient();
    }
}
