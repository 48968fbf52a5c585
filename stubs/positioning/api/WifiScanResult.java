// Stand-in for the map SDK's positioning internals: one access point seen in a Wi-Fi scan. No native engine.
package positioning.api;

public class WifiScanResult {

    public final String bssid;
    public final int level;
    public final long timestamp;

    public WifiScanResult(String bssid, int level, long timestamp) {
        this.bssid = bssid;
        this.level = level;
        this.timestamp = timestamp;
    }
}
