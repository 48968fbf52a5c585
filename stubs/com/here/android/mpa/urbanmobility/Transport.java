// Stand-in for the HERE SDK's Transport: the public face of the line a section travels on (UrbanTransport). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanTransport;

public class Transport {
    static {
        UrbanTransport.setCache(Transport::new);
    }

    private final UrbanTransport impl;

    Transport(UrbanTransport impl) {
        this.impl = impl;
    }
}
