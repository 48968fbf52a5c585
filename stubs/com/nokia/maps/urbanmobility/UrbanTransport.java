// Stand-in for the HERE SDK's internal UrbanTransport: the data of the line a section travels on behind the public Transport. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Transport;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.TransportData;

public class UrbanTransport {
    public static Creator<Transport, UrbanTransport> cache;

    static {
        ClassInitializer.initialize(Transport.class);
    }

    public final String name;

    public UrbanTransport(TransportData data) {
        name = data.name;
    }

    public static void setCache(Creator<Transport, UrbanTransport> cache) {
        UrbanTransport.cache = cache;
    }

    public static Transport toTransport(UrbanTransport impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
