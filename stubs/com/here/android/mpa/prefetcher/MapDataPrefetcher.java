// Stand-in for the HERE SDK's MapDataPrefetcher: accepts prefetch requests and reports them done to its listeners on the main thread (there is no map data to fetch). No engine: nothing is drawn.
package com.here.android.mpa.prefetcher;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MapDataPrefetcher {
    public interface Listener {
        enum PrefetchStatus {
            PREFETCH_IN_PROGRESS, PREFETCH_SUCCESS, PREFETCH_FAILURE, PREFETCH_CANCELLED
        }

        void onStatus(int requestId, PrefetchStatus status);
    }

    /** A listener that ignores everything; subclasses override what they need. */
    public static class Adapter implements Listener {
        public Adapter() {
        }

        @Override
        public void onStatus(int requestId, PrefetchStatus status) {
        }
    }

    /** The answer to a fetch: its id and whether it was accepted (error NONE). */
    public static class Request {
        public enum Error {
            NONE, INVALID_PARAMETERS, BUSY
        }

        public final int requestId;
        public final Error error;

        Request(int requestId, Error error) {
            this.requestId = requestId;
            this.error = error;
        }
    }

    private static final MapDataPrefetcher INSTANCE = new MapDataPrefetcher();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private MapDataPrefetcher() {
    }

    public static MapDataPrefetcher getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Accepts a box and reports the request finished (PREFETCH_SUCCESS) on the main thread. */
    public Request fetchMapData(GeoBoundingBox box) {
        if (box == null) {
            return new Request(-1, Request.Error.INVALID_PARAMETERS);
        }
        final int id = nextId.getAndIncrement();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    l.onStatus(id, Listener.PrefetchStatus.PREFETCH_SUCCESS);
                }
            }
        });
        return new Request(id, Request.Error.NONE);
    }
}
