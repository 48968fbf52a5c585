// Stand-in for the map SDK's positioning internals: a GNSS fix as handed to the engine. No native engine.
package positioning.api;

import android.location.Location;

public class GnssLocation {

    public final Location location;

    public GnssLocation(Location location) {
        this.location = new Location(location);
    }
}
