/*
 * Builds a departure from DepartureData on top of the fields set by the UrbanArrival constructor.
 * It adds the transport, the frequency and the alternative departures, converting each to its
 * public type through the matching wrapper's static conversion. The Creator in the static cache
 * turns an instance into the public Departure, so setCache must run before toDeparture gets a
 * non-null argument. equals and hashCode extend the superclass versions with the three added
 * fields.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.AlternativeDeparture;
import com.here.android.mpa.urbanmobility.Departure;
import com.here.android.mpa.urbanmobility.DepartureFrequency;
import com.here.android.mpa.urbanmobility.Transport;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import urban.transit.client.api.request.model.AlternativeDepartureData;
import urban.transit.client.api.request.model.DepartureData;

public class UrbanDeparture extends UrbanArrival {

    /**
     * Shared Creator, written by setCache and read by toDeparture.
     */
    public static Creator<Departure, UrbanDeparture> cache;

    static
    {
        ClassInitializer.initialize(Departure.class);
    }

    public Transport transport;
    public DepartureFrequency frequency;
    public List<AlternativeDeparture> alternatives;

    public UrbanDeparture(DepartureData departure) {
        super(departure);

        // With no transport in the data, the field stays null; equals and hashCode check for null
        // before using it.
        if(departure.transport.isPresent()) {
            transport = UrbanTransport.toTransport(new UrbanTransport(departure.transport.get()));
        }

        // Alternatives are read only from the frequency record. Without a frequency, frequency
        // stays null and alternatives becomes an empty list. alternatives is therefore never null,
        // which equals and hashCode rely on because they call it without a null check.
        if (departure.frequency.isPresent()) {
            frequency = FrequencyBounds.toDepartureFrequency(new FrequencyBounds(departure.frequency.get()));
            // The source alternatives list must be non-null, since Collections.unmodifiableList
            // rejects null.
            List<AlternativeDepartureData> altsList = Collections.unmodifiableList(departure.frequency.get().alternatives);
            if (altsList.isEmpty()) {
                alternatives = Collections.emptyList();
            }
            else {
                // Sized to the source list and filled in source order, so list equality between
                // two departures depends on that order.
                alternatives = new ArrayList<AlternativeDeparture>(altsList.size());
                for (AlternativeDepartureData alternative : altsList) {
                    // Each AlternativeDepartureData is wrapped in a BillingResult and converted by
                    // BillingResult.toAlternativeDeparture.
                    alternatives.add(BillingResult.toAlternativeDeparture(new BillingResult(alternative)));
                }
            }
        } else {
            alternatives = Collections.emptyList();
        }

    }

    public static Departure toDeparture(UrbanDeparture nbDeparture) {
        // Null comes back as null. Otherwise the cache must already be set.
        return nbDeparture != null ? UrbanDeparture.cache.create(nbDeparture) : null;
    }

    public static void setCache(Creator<Departure, UrbanDeparture> cache) {
        UrbanDeparture.cache = cache;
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
        // Compares the UrbanArrival part first, then the fields added here.
        if (!super.equals(object)){
            return false;
        }
        UrbanDeparture that = (UrbanDeparture) object;
        if (transport != null ? !transport.equals(that.transport) : that.transport != null) return false;
        if (frequency != null ? !frequency.equals(that.frequency) : that.frequency != null) return false;
        return alternatives.equals(that.alternatives);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (transport != null ? transport.hashCode() : 0);
        result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
        result = 31 * result + alternatives.hashCode();
        return result;
    }

    public List<AlternativeDeparture> getAlternatives() {
        // A read-only view, so callers cannot add or remove alternatives through it.
        return Collections.unmodifiableList(alternatives);
    }

    public DepartureFrequency getFrequency() {
        return frequency;
    }

    public Transport getTransport() {
        return transport;
    }
}
