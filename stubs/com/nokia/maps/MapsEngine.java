// Stand-in for the map SDK's internal MapsEngine: only its tracking-switch listener type. No native engine.
package com.nokia.maps;

public class MapsEngine {

    /** Told when usage tracking is switched on or off. */
    public interface n {
        void a(boolean trackingEnabled);
    }
}
