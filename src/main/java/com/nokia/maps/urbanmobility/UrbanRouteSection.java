/*
 * Converts a SectionData into one leg of a route: name, arrival, departure, geometry, fares,
 * transport type, intermediate stops, maneuvers, links and alerts. Each nested element is
 * converted to its public type through a matching wrapper (Urban* classes, Category, PoiQuery). No
 * collection field is null after construction: each is either a fresh list in source order or an
 * immutable empty list, and the getters return read-only views. registerFactory stores the Creator
 * that toRouteSection uses to produce the public RouteSection. equals and hashCode both cover all
 * thirteen fields.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.urbanmobility.Alert;
import com.here.android.mpa.urbanmobility.Arrival;
import com.here.android.mpa.urbanmobility.Departure;
import com.here.android.mpa.urbanmobility.Fare;
import com.here.android.mpa.urbanmobility.IntermediateStop;
import com.here.android.mpa.urbanmobility.Link;
import com.here.android.mpa.urbanmobility.Maneuver;
import com.here.android.mpa.urbanmobility.RouteSection;
import com.here.android.mpa.urbanmobility.TransportType;
import com.nokia.maps.Accessor;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import urban.transit.client.api.request.model.AlertData;
import urban.transit.client.api.request.model.Coordinate;
import urban.transit.client.api.request.model.FareData;
import urban.transit.client.api.request.model.ManeuverData;
import urban.transit.client.api.request.model.SectionData;
import urban.transit.client.api.request.model.StopData;

public class UrbanRouteSection {

    /**
     * Shared Creator, written by registerFactory and read by toRouteSection.
     */
    public static Creator<RouteSection, UrbanRouteSection> cache;

    static
    {
        ClassInitializer.initialize(RouteSection.class);
    }

    public String name;
    public Arrival arrival;
    public Departure departure;
    public List<GeoCoordinate> coordinates;
    public List<Maneuver> maneuvers;
    public TransportType transportType;
    public int stopCount;
    public long duration;
    public Collection<Link> links;
    public boolean accessible;
    public List<IntermediateStop> intermediateStops;
    public Collection<Fare> fares;
    public Collection<Alert> alerts;

    /**
     * Must run before toRouteSection gets a non-null section. Only the cache argument is stored.
     */
    public static void registerFactory(Accessor<RouteSection, UrbanRouteSection> creator, Creator<RouteSection, UrbanRouteSection> cache)
    {
        UrbanRouteSection.cache = cache;
    }

    public UrbanRouteSection(SectionData NBSection){
        // A null name value becomes an empty string. name is therefore never null, which equals
        // and hashCode rely on when they call name.equals and name.hashCode.
        name = (NBSection.name.value != null ? NBSection.name.value : "");
        // Arrival and departure are always converted, so their caches must be set. equals and
        // hashCode call methods on both without null checks.
        arrival = UrbanArrival.toArrival(new UrbanArrival(NBSection.arrival));
        departure = UrbanDeparture.toDeparture(new UrbanDeparture(NBSection.departure));
        if (NBSection.geometry.isPresent()) {
            // Each geometry point becomes a GeoCoordinate built from its latitude and longitude,
            // keeping the point order. Without geometry the list is empty.
            final List<Coordinate> geoCoordinates = NBSection.geometry.get().getPoints();
            coordinates = new ArrayList<GeoCoordinate>(geoCoordinates.size());
            for (Coordinate geoPoint : geoCoordinates) {
                coordinates.add(new GeoCoordinate(geoPoint.latitude, geoPoint.longitude));
            }
        } else {
            coordinates = Collections.emptyList();
        }
        // NBSection.fares must be non-null, because Collections.unmodifiableList rejects null. The
        // same holds for stops, maneuvers, links and alerts.
        List<FareData> faresList = Collections.unmodifiableList(NBSection.fares);
        if (faresList.isEmpty()) {
            fares = Collections.emptyList();
        }
        else {
            fares = new ArrayList<Fare>(faresList.size());
            for (FareData fare : faresList) {
                fares.add(UrbanFare.toFare(new UrbanFare(fare)));
            }
        }
        // A missing transport mode maps to TransportType.UNKNOWN, so the constructor never leaves
        // transportType null.
        transportType = NBSection.transportMode.isPresent() ? TransportTypeMapper.fromMode(NBSection.transportMode.get()) : TransportType.UNKNOWN;
        List<StopData> stopsList = Collections.unmodifiableList(NBSection.stops);
        if (stopsList.isEmpty()) {
            intermediateStops = Collections.emptyList();
        } else {
            intermediateStops = new ArrayList<IntermediateStop>(stopsList.size());
            for (StopData stop : stopsList) {
                // Each StopData is wrapped in a Category and converted with
                // Category.toIntermediateStop.
                intermediateStops.add(Category.toIntermediateStop(new Category(stop)));
            }
        }
        stopCount = NBSection.stopCount;
        duration = NBSection.duration;
        // True whenever an accessibility value is present, whatever that value is. False only when
        // it is absent.
        accessible = NBSection.accessibility.isPresent();
        List<ManeuverData> maneuversList = Collections.unmodifiableList(NBSection.maneuvers);
        if (maneuversList.isEmpty()) {
            maneuvers = Collections.emptyList();
        } else {
            maneuvers = new ArrayList<Maneuver>(maneuversList.size());
            for (ManeuverData man : maneuversList) {
                // Each ManeuverData is wrapped in an UrbanManeuver and converted in source order.
                maneuvers.add(UrbanManeuver.toManeuver(new UrbanManeuver(man)));
            }
        }
        // links holds whatever PoiQuery.toLinks returns. equals, hashCode and getLinks use it
        // without a null check.
        links = PoiQuery.toLinks(Collections.unmodifiableCollection(NBSection.links));
        Collection<AlertData> alarmList = Collections.unmodifiableCollection((NBSection.alerts));
        if (alarmList.isEmpty()) {
            alerts = Collections.emptyList();
        } else {
            alerts = new ArrayList<Alert>(alarmList.size());
            for (AlertData alert : alarmList) {
                // Each AlertData is wrapped in an UrbanAlert and converted with
                // UrbanAlert.toAlert.
                alerts.add(UrbanAlert.toAlert(new UrbanAlert(alert)));
            }
        }
    }

    public Collection<Alert> getAlerts() {
        // A read-only view; trying to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(alerts);
    }

    public Arrival getArrival() {
        return arrival;
    }

    public Departure getDeparture() {
        return departure;
    }

    public int getStopCount() {
        return stopCount;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object object) {
        // If the object is compared with itself then return true
        if (this == object){
            return true;
        }
        if (object == null || getClass() != object.getClass()){
            return false;
        }
        UrbanRouteSection that = (UrbanRouteSection) object;
        // Primitive fields are checked first. Arrival and departure are compared with their own
        // equals, and the collections with their collection equals, which is order-sensitive for
        // the lists.
        if (stopCount != that.stopCount) return false;
        if (!name.equals(that.name)) return false;
        if (accessible != that.accessible) return false;
        if (duration != that.duration) return false;
        if (!arrival.equals(that.arrival)) return false;
        if (!departure.equals(that.departure)) return false;
        if (!coordinates.equals(that.coordinates)) return false;
        if (!fares.equals(that.fares)) return false;
        // Enum constants are compared by identity.
        if (transportType != that.transportType) return false;
        if (!intermediateStops.equals(that.intermediateStops)) return false;
        if (!maneuvers.equals(that.maneuvers)) return false;
        if (!links.equals(that.links)) return false;
        return alerts.equals(that.alerts);
    }

    public Collection<Fare> getFares() {
        return Collections.unmodifiableCollection(fares);
    }

    public List<GeoCoordinate> getCoordinates() {
        return Collections.unmodifiableList(coordinates);
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + arrival.hashCode();
        result = 31 * result + departure.hashCode();
        result = 31 * result + coordinates.hashCode();
        result = 31 * result + fares.hashCode();
        // Checks for null in case transportType was written directly, since the field is public.
        result = 31 * result + (transportType != null ? transportType.hashCode() : 0);
        result = 31 * result + intermediateStops.hashCode();
        result = 31 * result + stopCount;
        // Folds the long into an int by XOR-ing its high and low halves. For example, a duration
        // of 2^32 + 5 gives 1 XOR 5 = 4.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        // A boolean contributes 1 for true and 0 for false.
        result = 31 * result + (accessible ? 1 : 0);
        result = 31 * result + maneuvers.hashCode();
        result = 31 * result + links.hashCode();
        result = 31 * result + alerts.hashCode();
        return result;
    }

    public List<IntermediateStop> getIntermediateStops() {
        return Collections.unmodifiableList(intermediateStops);
    }

    public List<Maneuver> getManeuvers() {
        return Collections.unmodifiableList(maneuvers);
    }

    public Collection<Link> getLinks() {
        return Collections.unmodifiableCollection(links);
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public static RouteSection toRouteSection(UrbanRouteSection nbSection)
    {
        // Null comes back as null. Otherwise registerFactory must already have set the cache.
        return nbSection != null ? cache.create(nbSection) : null;
    }
}
