// Stand-in for the map SDK's positioning internals: a source of connectivity changes, and the kinds of network. No native engine.
package positioning.api;

public interface ConnectivitySource {

    enum Type {
        NONE,
        WIFI,
        MOBILE,
        OTHER
    }
}
