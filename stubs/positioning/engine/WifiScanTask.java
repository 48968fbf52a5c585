// Stand-in for the map SDK's positioning internals: hands one filtered Wi-Fi scan to the engine. No native engine.
package positioning.engine;

import positioning.api.WifiScanResult;

public class WifiScanTask implements Runnable {

    public final PositioningEngine engine;
    public final long timestamp;
    public final WifiScanResult[] results;
    public final boolean passive;
    public final boolean finished;

    public WifiScanTask(PositioningEngine engine, long timestamp, WifiScanResult[] results, boolean passive,
            boolean finished) {
        this.engine = engine;
        this.timestamp = timestamp;
        this.results = results;
        this.passive = passive;
        this.finished = finished;
    }

    @Override
    public void run() {
        engine.onWifiScan(timestamp, results);
    }
}
