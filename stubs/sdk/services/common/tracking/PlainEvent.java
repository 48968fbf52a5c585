// Stand-in for the map SDK's positioning internals: a usage event that happened. No native engine.
package sdk.services.common.tracking;

public class PlainEvent extends TrackingEvent {

    public PlainEvent(int eventId, long[] counters) {
        super(eventId, counters);
    }
}
