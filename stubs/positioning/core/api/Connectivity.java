// Stand-in for the map SDK's positioning internals: the network state a location request is sent under. No native engine.
package positioning.core.api;

public class Connectivity {

    public enum Type {
        NONE,
        MOBILE,
        WIFI,
        OTHER
    }

    public static class NetworkInfo {

        public enum Cost {
            UNMETERED,
            METERED
        }

        public Type type = Type.NONE;
        public Cost cost = Cost.UNMETERED;
        public boolean unavailable = true;
    }
}
