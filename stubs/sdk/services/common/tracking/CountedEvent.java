// Stand-in for the map SDK's positioning internals: a usage event with counts. No native engine.
package sdk.services.common.tracking;

public class CountedEvent extends TrackingEvent {

    public CountedEvent(int eventId, long[] counters) {
        super(eventId, counters);
    }
}
