// Stand-in for the map SDK's positioning internals: the device state sent with a scheduled location request. No native engine.
package positioning.core.api.request;

public class LocationRequestOptions {

    public enum NetworkType {
        UNSPECIFIED,
        MOBILE,
        WIFI
    }

    public int batteryLevel = -1;
    public NetworkType networkType = NetworkType.UNSPECIFIED;
}
