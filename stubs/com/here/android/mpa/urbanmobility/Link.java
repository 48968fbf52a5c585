// Stand-in for the HERE SDK's Link: the public face of a link shown with a section (PoiQuery). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.PoiQuery;

public class Link {
    static {
        PoiQuery.setCache(Link::new);
    }

    private final PoiQuery impl;

    Link(PoiQuery impl) {
        this.impl = impl;
    }
}
