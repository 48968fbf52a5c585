// Stand-in for the map SDK's positioning internals: the tracker that usage events are handed to. No native engine.
package app.core.services.tracking;

import sdk.services.common.tracking.TrackingEvent;

public interface TrackerApi {

    interface Tracker {
        void track(TrackingEvent event);
    }
}
