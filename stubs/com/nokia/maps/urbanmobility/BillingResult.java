// Stand-in for the HERE SDK's internal BillingResult: the data of another departure of the same line behind the public AlternativeDeparture. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.AlternativeDeparture;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.AlternativeDepartureData;

import java.util.Date;

public class BillingResult {
    public static Creator<AlternativeDeparture, BillingResult> cache;

    static {
        ClassInitializer.initialize(AlternativeDeparture.class);
    }

    public final Date time;

    public BillingResult(AlternativeDepartureData data) {
        time = data.time;
    }

    public static void setCache(Creator<AlternativeDeparture, BillingResult> cache) {
        BillingResult.cache = cache;
    }

    public static AlternativeDeparture toAlternativeDeparture(BillingResult impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
