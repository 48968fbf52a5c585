// Stand-in for the map SDK's positioning internals: hands one GNSS event to the engine. No native engine.
package positioning.engine;

import positioning.api.GnssEvent;

public class GnssEventTask implements Runnable {

    public final PositioningEngine engine;
    public final GnssEvent event;

    public GnssEventTask(PositioningEngine engine, GnssEvent event) {
        this.engine = engine;
        this.event = event;
    }

    @Override
    public void run() {
        engine.onGnssEvent(event);
    }
}
