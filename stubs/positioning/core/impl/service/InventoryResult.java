// Stand-in for the map SDK's positioning internals: what a scheduler needs from the positioning service: its context, new requests, and where dispatched requests go. No native engine.
package positioning.core.impl.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InventoryResult {

    public final Context context;
    public final PositioningService service;
    public final List<Dispatchable> submitted = new ArrayList<>();

    public InventoryResult(Context context, PositioningService service) {
        this.context = context;
        this.service = service;
    }

    public PositioningRequest createRequest() {
        return new PositioningRequest(this, service);
    }

    public synchronized void submit(Dispatchable request) {
        submitted.add(request);
    }

    public synchronized List<Dispatchable> getSubmitted() {
        return new ArrayList<>(submitted);
    }
}
