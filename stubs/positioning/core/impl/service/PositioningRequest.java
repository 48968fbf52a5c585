// Stand-in for the map SDK's positioning internals: one location request of the service: started with the device state, dispatched, stopped. No native engine.
package positioning.core.impl.service;

import d.f.scheduling.ScheduledRequest;

import positioning.core.api.Status;
import positioning.core.api.request.LocationRequestOptions;

public class PositioningRequest extends ScheduledRequest {

    public final PositioningService service;
    public LocationRequestOptions options;
    public boolean running;

    public PositioningRequest(InventoryResult config, PositioningService service) {
        super(config);
        this.service = service;
    }

    public synchronized Status start(LocationRequestOptions options) {
        if (!service.initialized.get() || disposed) {
            return Status.GeneralError;
        }
        this.options = options;
        running = true;
        dispatch();
        return Status.Ok;
    }

    public synchronized Status stop() {
        if (!running) {
            return Status.GeneralError;
        }
        running = false;
        return Status.Ok;
    }
}
