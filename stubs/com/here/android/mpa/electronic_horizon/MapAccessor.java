// Stand-in for the HERE SDK's electronic horizon MapAccessor: there is no road data, so no link's data is ever ready. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

import com.here.android.mpa.common.GeoPolyline;

public class MapAccessor {
    MapAccessor() {
    }

    public GeoPolyline getLinkPolyline(Link link) throws DataNotReadyException {
        throw new DataNotReadyException("no map data for link " + link.getId());
    }

    public LinkInformation getLinkInformation(Link link) throws DataNotReadyException {
        throw new DataNotReadyException("no map data for link " + link.getId());
    }
}
