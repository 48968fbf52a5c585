// Stand-in for Google Play services Awareness' FenceState, written from its caller
// MyFenceReceiver: the state a fence broadcast carries. The stand-in service sends no broadcasts,
// so the key is read from a plain intent extra (null when the intent has none).
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {

    /** Intent extra holding the fence key. */
    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.key";

    private final String fenceKey;

    private FenceState(String fenceKey) {
        this.fenceKey = fenceKey;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY));
    }

    public String getFenceKey() {
        return fenceKey;
    }
}
