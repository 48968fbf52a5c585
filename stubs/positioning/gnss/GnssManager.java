// Stand-in for the map SDK's positioning internals: a source of GNSS fixes and events. No native engine.
package positioning.gnss;

import android.location.Location;

import positioning.api.GnssEvent;

public interface GnssManager {

    interface Listener {
        void onLocation(Location data, boolean isPeriodic);

        void onEvent(GnssEvent event);
    }
}
