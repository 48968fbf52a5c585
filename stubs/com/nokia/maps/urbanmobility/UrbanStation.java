// Stand-in for the HERE SDK's internal UrbanStation: the data of a transit station behind the public Station. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.urbanmobility.Address;
import com.here.android.mpa.urbanmobility.Station;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.StationData;

public class UrbanStation {
    public static Creator<Station, UrbanStation> cache;

    static {
        ClassInitializer.initialize(Station.class);
    }

    public final Address address;

    public UrbanStation(StationData data) {
        address = new Address(data.name, new GeoCoordinate(data.position.latitude, data.position.longitude));
    }

    public Address getAddress() {
        return address;
    }

    public static void setCache(Creator<Station, UrbanStation> cache) {
        UrbanStation.cache = cache;
    }

    public static Station toStation(UrbanStation impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
