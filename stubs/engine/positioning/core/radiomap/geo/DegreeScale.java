// Stand-in for the map SDK's positioning internals: degrees per metre at one latitude. No native engine.
package engine.positioning.core.radiomap.geo;

public class DegreeScale {
    public double latitudePerMeter;
    public double longitudePerMeter;
}
