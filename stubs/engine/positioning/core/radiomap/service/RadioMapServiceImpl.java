// Stand-in for the map SDK's positioning internals: keeps the radio-map requests of each client. There is no radio-map server in this build: a load stays pending until it is cancelled; a delete finishes at once, as nothing is stored. No native engine.
package engine.positioning.core.radiomap.service;

import engine.positioning.core.PositioningClient;
import engine.positioning.core.radiomap.model.GeoBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioMapServiceImpl implements RadioMapService {

    /** One pending load. */
    public static class Request {
        public final PositioningClient client;
        public final List<GeoBounds> bounds;
        public final Options options;

        public Request(PositioningClient client, List<GeoBounds> bounds, Options options) {
            this.client = client;
            this.bounds = bounds;
            this.options = options;
        }
    }

    public final Map<RadioMapCallback, Request> pending = new HashMap<>();

    public void load(PositioningClient client, List<GeoBounds> bounds, Options options, RadioMapCallback callback) {
        synchronized (this) {
            pending.put(callback, new Request(client, bounds == null ? null : new ArrayList<>(bounds), options));
        }
        callback.onProgress(RadioMapCallback.State.PENDING, 0L);
    }

    public void delete(PositioningClient client, Options options, RadioMapCallback callback) {
        callback.onProgress(RadioMapCallback.State.COMPLETED, 100L);
    }

    public void cancel(PositioningClient client, RadioMapCallback callback) {
        Request request;
        synchronized (this) {
            request = pending.remove(callback);
        }
        if (request != null) {
            callback.onProgress(RadioMapCallback.State.CANCELLED, 0L);
        }
    }

    public synchronized List<Request> getPending() {
        return new ArrayList<>(pending.values());
    }
}
