// Stand-in for the map SDK's positioning internals: a latitude/longitude box. No native engine.
package engine.positioning.core.radiomap.model;

public class GeoBounds {
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;

    @Override
    public String toString() {
        return "GeoBounds[" + minLatitude + ", " + minLongitude + " .. " + maxLatitude + ", " + maxLongitude + "]";
    }
}
