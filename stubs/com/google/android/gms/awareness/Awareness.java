// Stand-in for Google Play services Awareness (a device service that no registry serves), written
// from its callers: ActivityRecognitionIntentService and MyFenceReceiver. Plain stand-in: it keeps
// the fences it is given but senses nothing on the device; only an activity fed to feedActivity
// (by a test) is seen, and fires the fences whose state it changes.
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionResult;

public final class Awareness {

    private static FenceClient fenceClient;
    /** The activity last fed, or null. */
    static ActivityRecognitionResult sensed;

    private Awareness() {
    }

    /** One client a process, so a fence added on one call can be removed on a later one. */
    public static synchronized FenceClient getFenceClient(Context context) {
        if (fenceClient == null) {
            fenceClient = new FenceClient();
        }
        return fenceClient;
    }

    /** The device senses this activity: snapshots report it, and fences whose state changes fire. */
    public static synchronized void feedActivity(Context context, ActivityRecognitionResult result) {
        sensed = result;
        getFenceClient(context).sense(context, result.getMostProbableActivity().getType());
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        return new SnapshotClient();
    }
}
