// Stand-in for the map SDK's positioning internals: keeps the newest result per access point. No native engine.
package positioning.wifi;

import positioning.api.WifiScanResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiFilterImpl implements WifiFilter {

    public final Map<String, WifiScanResult> results = new LinkedHashMap<>();

    public synchronized void init(List<WifiScanResult> scans) {
        results.clear();
        update(scans);
    }

    public synchronized void update(List<WifiScanResult> scans) {
        if (scans == null) {
            return;
        }
        for (WifiScanResult scan : scans) {
            WifiScanResult old = results.get(scan.bssid);
            if (old == null || old.timestamp <= scan.timestamp) {
                results.put(scan.bssid, scan);
            }
        }
    }

    public synchronized WifiScanResult[] getResults() {
        return results.values().toArray(new WifiScanResult[0]);
    }

    public synchronized void clear() {
        results.clear();
    }
}
