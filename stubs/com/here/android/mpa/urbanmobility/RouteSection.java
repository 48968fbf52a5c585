// Stand-in for the HERE SDK's RouteSection: the public face of one section of an urban route (UrbanRouteSection). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanRouteSection;

import java.util.Collection;
import java.util.List;

public class RouteSection {
    static {
        UrbanRouteSection.registerFactory(section -> section.impl, RouteSection::new);
    }

    private final UrbanRouteSection impl;

    RouteSection(UrbanRouteSection impl) {
        this.impl = impl;
    }

    public TransportType getTransportType() {
        return impl.getTransportType();
    }

    public Departure getDeparture() {
        return impl.getDeparture();
    }

    public Arrival getArrival() {
        return impl.getArrival();
    }

    public Collection<Fare> getFares() {
        return impl.getFares();
    }

    public List<IntermediateStop> getIntermediateStops() {
        return impl.getIntermediateStops();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RouteSection && impl.equals(((RouteSection) o).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
