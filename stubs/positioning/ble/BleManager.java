// Stand-in for the map SDK's positioning internals: a Bluetooth LE scanner; no scanner is built in the stand-in, callers give their own. No native engine.
package positioning.ble;

import positioning.api.BleBeacon;

import java.util.List;

public interface BleManager {

    void start(Listener listener);

    void startScanning();

    void stopScanning();

    void close();

    interface Listener {
        void onScanResults(ScanData scans);
    }

    class ScanData {
        public final long timestamp;
        public final List<BleBeacon> beacons;
        public final boolean finished;

        public ScanData(long timestamp, List<BleBeacon> beacons, boolean finished) {
            this.timestamp = timestamp;
            this.beacons = beacons;
            this.finished = finished;
        }
    }
}
