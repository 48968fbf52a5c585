// Stand-in for the HERE SDK's Arrival: the public face of where and when a section ends (UrbanArrival). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanArrival;

import java.util.Date;

public class Arrival {
    static {
        UrbanArrival.setArrivalCache(Arrival::new);
    }

    final UrbanArrival impl;

    Arrival(UrbanArrival impl) {
        this.impl = impl;
    }

    public Date getTime() {
        return impl.getTime();
    }

    public Station getStation() {
        return impl.getStation();
    }

    public Place getPlace() {
        return impl.getPlace();
    }

    public AccessPoint getAccessPoint() {
        return impl.getAccessPoint();
    }

    public RealTimeInfo getRealTimeInfo() {
        return impl.getRealTimeInfo();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Arrival && impl.equals(((Arrival) o).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
