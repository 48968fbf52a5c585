// Stand-in for the HERE SDK's DepartureFrequency: the public face of the departure intervals of a line (FrequencyBounds). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.FrequencyBounds;

public class DepartureFrequency {
    static {
        FrequencyBounds.setCache(DepartureFrequency::new);
    }

    private final FrequencyBounds impl;

    DepartureFrequency(FrequencyBounds impl) {
        this.impl = impl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DepartureFrequency && impl.equals(((DepartureFrequency) o).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
