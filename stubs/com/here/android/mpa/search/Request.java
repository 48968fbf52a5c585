// Stand-in for the HERE SDK's search Request: runs a request and reports its result to the listener on the main thread. No engine: nothing is drawn.
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

/** A request whose result is computed by the subclass from its own input. */
public abstract class Request<T> {
    public enum Connectivity {
        DEFAULT, ONLINE, OFFLINE
    }

    /**
     * Kept but never read here; in the HERE SDK it chooses online or offline search.
     */
    private Connectivity connectivity = Connectivity.DEFAULT;
    private int collectionSize = 10;

    public Request<T> setConnectivity(Connectivity connectivity) {
        this.connectivity = connectivity;
        return this;
    }

    public Request<T> setCollectionSize(int size) {
        this.collectionSize = size;
        return this;
    }

    protected int getCollectionSize() {
        return collectionSize;
    }

    /** The result for this request's input. */
    protected abstract T compute();

    /** Starts the request; NONE means the listener will be called (on the main thread). */
    public ErrorCode execute(final ResultListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(compute(), ErrorCode.NONE);
            }
        });
        return ErrorCode.NONE;
    }
}
