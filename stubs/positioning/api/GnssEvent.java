// Stand-in for the map SDK's positioning internals: a GNSS state event (started, stopped, first fix). No native engine.
package positioning.api;

public class GnssEvent {

    public final int type;
    public final long timestamp;

    public GnssEvent(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
