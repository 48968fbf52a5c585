// Stand-in for the HERE SDK's internal UrbanArrival: the data of where and when a section ends (or starts) behind the public Arrival. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.urbanmobility.AccessPoint;
import com.here.android.mpa.urbanmobility.Address;
import com.here.android.mpa.urbanmobility.Arrival;
import com.here.android.mpa.urbanmobility.Place;
import com.here.android.mpa.urbanmobility.RealTimeInfo;
import com.here.android.mpa.urbanmobility.Station;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.ArrivalData;
import urban.transit.client.api.request.model.DepartureData;

import java.util.Date;
import java.util.Objects;

public class UrbanArrival {
    public static Creator<Arrival, UrbanArrival> cache;

    static {
        ClassInitializer.initialize(Arrival.class);
    }

    public final Date time;
    public final Place place;
    public final Station station;
    public final AccessPoint accessPoint;
    public final RealTimeInfo realTimeInfo;
    private final ArrivalData data;

    public UrbanArrival(ArrivalData data) {
        this.data = data;
        time = data.time;
        place = new Place(new Address(data.placeName, new GeoCoordinate(data.position.latitude, data.position.longitude)));
        station = data.station != null ? UrbanStation.toStation(new UrbanStation(data.station)) : null;
        accessPoint = data.accessPointName != null ? new AccessPoint(data.accessPointName) : null;
        if (data.realTime == null) {
            realTimeInfo = null;
        } else if (data instanceof DepartureData) {
            realTimeInfo = new RealTimeInfo(data.realTime, null);
        } else {
            realTimeInfo = new RealTimeInfo(null, data.realTime);
        }
    }

    public Date getTime() {
        return time;
    }

    public Place getPlace() {
        return place;
    }

    public Station getStation() {
        return station;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }

    public RealTimeInfo getRealTimeInfo() {
        return realTimeInfo;
    }

    /** Equal when built from equal times, places, station names and real-time values. */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ArrivalData other = ((UrbanArrival) object).data;
        return Objects.equals(data.time, other.time) && Objects.equals(data.placeName, other.placeName)
                && data.position.latitude == other.position.latitude && data.position.longitude == other.position.longitude
                && Objects.equals(data.station != null ? data.station.name : null, other.station != null ? other.station.name : null)
                && Objects.equals(data.accessPointName, other.accessPointName) && Objects.equals(data.realTime, other.realTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data.time, data.placeName, data.position.latitude, data.position.longitude, data.accessPointName, data.realTime);
    }

    public static void setArrivalCache(Creator<Arrival, UrbanArrival> cache) {
        UrbanArrival.cache = cache;
    }

    public static Arrival toArrival(UrbanArrival impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
