// Stand-in for the HERE SDK's ExploredCoverage: the public face of an explored transit area (UrbanExploredCoverage). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanExploredCoverage;

public class ExploredCoverage {
    static {
        UrbanExploredCoverage.setCache(ExploredCoverage::new);
    }

    private final UrbanExploredCoverage impl;

    ExploredCoverage(UrbanExploredCoverage impl) {
        this.impl = impl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExploredCoverage && impl.equals(((ExploredCoverage) o).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
