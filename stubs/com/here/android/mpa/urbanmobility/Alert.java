// Stand-in for the HERE SDK's Alert: the public face of a service alert on a section (UrbanAlert). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanAlert;

public class Alert {
    static {
        UrbanAlert.setCache(Alert::new);
    }

    private final UrbanAlert impl;

    Alert(UrbanAlert impl) {
        this.impl = impl;
    }
}
