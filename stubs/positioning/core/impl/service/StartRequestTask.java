// Stand-in for the map SDK's positioning internals: starts a request on the service's executor. No native engine.
package positioning.core.impl.service;

import positioning.core.api.request.LocationRequestOptions;
import positioning.core.impl.util.Task;

public class StartRequestTask extends Task {

    public final PositioningRequest request;
    public final LocationRequestOptions options;

    public StartRequestTask(PositioningRequest request, LocationRequestOptions options) {
        this.request = request;
        this.options = options;
    }

    @Override
    protected Object execute() {
        return request.start(options);
    }
}
