// Stand-in for the map SDK's positioning internals: a source of Wi-Fi scans. No native engine.
package positioning.wifi;

import positioning.api.WifiScanResult;

import java.util.List;

public interface WifiManager {

    interface Listener {
        void onScanResults(ScanData wdata);
    }

    class ScanData {
        public final long timestamp;
        public final List<WifiScanResult> results;
        public final boolean finished;

        public ScanData(long timestamp, List<WifiScanResult> results, boolean finished) {
            this.timestamp = timestamp;
            this.results = results;
            this.finished = finished;
        }
    }
}
