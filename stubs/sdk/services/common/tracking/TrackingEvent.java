// Stand-in for the map SDK's positioning internals: a usage-tracking event: its id and counters. No native engine.
package sdk.services.common.tracking;

public abstract class TrackingEvent {

    public final int eventId;
    public final long[] counters;

    protected TrackingEvent(int eventId, long[] counters) {
        this.eventId = eventId;
        this.counters = counters;
    }
}
