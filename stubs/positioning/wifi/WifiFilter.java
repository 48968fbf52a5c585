// Stand-in for the map SDK's positioning internals: filters Wi-Fi scans before they reach the engine. No native engine.
package positioning.wifi;

public interface WifiFilter {
}
