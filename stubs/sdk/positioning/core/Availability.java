// Stand-in for the map SDK's positioning internals: which location providers are available, as bits of a status value. No native engine.
package sdk.positioning.core;

public enum Availability {
    None(0L),
    Gnss(1L),
    Network(2L);

    public final long value;

    Availability(long value) {
        this.value = value;
    }
}
