// Stand-in for the map SDK's positioning internals: stops a request on the service's executor. No native engine.
package positioning.core.impl.service;

import positioning.core.impl.util.Task;

public class StopRequestTask extends Task {

    public final PositioningRequest request;

    public StopRequestTask(PositioningRequest request) {
        this.request = request;
    }

    @Override
    protected Object execute() {
        return request.stop();
    }
}
