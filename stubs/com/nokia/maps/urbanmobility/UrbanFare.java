// Stand-in for the HERE SDK's internal UrbanFare: the data of a ticket price behind the public Fare. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Fare;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.FareData;

public class UrbanFare {
    public static Creator<Fare, UrbanFare> cache;

    static {
        ClassInitializer.initialize(Fare.class);
    }

    public final String name;
    public final double price;
    public final String currency;

    public UrbanFare(FareData data) {
        name = data.name;
        price = data.price;
        currency = data.currency;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public static void setCache(Creator<Fare, UrbanFare> cache) {
        UrbanFare.cache = cache;
    }

    public static Fare toFare(UrbanFare impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
