// Stand-in for the map SDK's positioning internals: hands one Bluetooth LE scan to the engine. No native engine.
package positioning.engine;

import positioning.api.BleBeacon;

public class BleScanTask implements Runnable {

    public final PositioningEngine engine;
    public final long timestamp;
    public final BleBeacon[] beacons;
    public final boolean finished;

    public BleScanTask(PositioningEngine engine, long timestamp, BleBeacon[] beacons, boolean finished) {
        this.engine = engine;
        this.timestamp = timestamp;
        this.beacons = beacons;
        this.finished = finished;
    }

    @Override
    public void run() {
        engine.onBleScan(timestamp, beacons);
    }
}
