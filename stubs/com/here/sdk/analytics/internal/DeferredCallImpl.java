// Stand-in for the map SDK's analytics internals: a deferred call posted to the main looper after a delay in milliseconds. No native engine.
package com.here.sdk.analytics.internal;

import android.os.Handler;
import android.os.Looper;

public class DeferredCallImpl implements DeferredCall, Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DeferredCallListener listener;

    public DeferredCallImpl(DeferredCallListener listener, long delay) {
        this.listener = listener;
        handler.postDelayed(this, delay);
    }

    @Override
    public void run() {
        listener.onDeferredCall();
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(this);
    }
}
