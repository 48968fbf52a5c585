// Stand-in for the map SDK's positioning internals: one Bluetooth LE beacon seen in a scan. No native engine.
package positioning.api;

public class BleBeacon {

    public final String address;
    public final int rssi;
    public final long timestamp;

    public BleBeacon(String address, int rssi, long timestamp) {
        this.address = address;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }
}
