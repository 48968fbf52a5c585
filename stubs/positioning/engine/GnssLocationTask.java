// Stand-in for the map SDK's positioning internals: hands one GNSS fix to the engine. No native engine.
package positioning.engine;

import positioning.api.GnssLocation;

public class GnssLocationTask implements Runnable {

    public final PositioningEngine engine;
    public final GnssLocation location;
    public final boolean periodic;

    public GnssLocationTask(PositioningEngine engine, GnssLocation location, boolean periodic) {
        this.engine = engine;
        this.location = location;
        this.periodic = periodic;
    }

    @Override
    public void run() {
        engine.onGnssLocation(location, periodic);
    }
}
