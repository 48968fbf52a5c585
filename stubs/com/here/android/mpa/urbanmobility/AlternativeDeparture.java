// Stand-in for the HERE SDK's AlternativeDeparture: the public face of another departure of the same line (BillingResult). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.BillingResult;

public class AlternativeDeparture {
    static {
        BillingResult.setCache(AlternativeDeparture::new);
    }

    private final BillingResult impl;

    AlternativeDeparture(BillingResult impl) {
        this.impl = impl;
    }
}
