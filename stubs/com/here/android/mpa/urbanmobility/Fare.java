// Stand-in for the HERE SDK's Fare: the public face of a ticket price (UrbanFare). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanFare;

public class Fare {
    static {
        UrbanFare.setCache(Fare::new);
    }

    private final UrbanFare impl;

    Fare(UrbanFare impl) {
        this.impl = impl;
    }

    public double getPrice() {
        return impl.getPrice();
    }

    public String getCurrency() {
        return impl.getCurrency();
    }

    public String getName() {
        return impl.getName();
    }
}
