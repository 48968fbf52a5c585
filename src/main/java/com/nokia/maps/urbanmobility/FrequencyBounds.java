/*
 * Turns a transit-client FrequencyData record into plain int departure-interval bounds, then
 * passes the result to a registered Creator to get the public DepartureFrequency. The static cache
 * must be set through setCache before toDepartureFrequency gets a non-null argument. Loading the
 * class first passes DepartureFrequency to ClassInitializer.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.DepartureFrequency;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.FrequencyData;

public class FrequencyBounds {

    /**
     * Shared by all instances; setCache writes it and toDepartureFrequency reads it.
     */
    public static Creator<DepartureFrequency, FrequencyBounds> cache;

    static
    {
        ClassInitializer.initialize(DepartureFrequency.class);
    }

    public int minInterval;
    public int maxInterval;
    public int peakInterval;
    public int offPeakInterval;


    public FrequencyBounds(FrequencyData departureFrequency) {
        // An absent optional interval is stored as -1. For example, a record with only
        // peakInterval present gives min -1, max -1, the peak value and off-peak -1.
        minInterval = departureFrequency.minInterval.orElse(-1);
        maxInterval = departureFrequency.maxInterval.orElse(-1);
        peakInterval = departureFrequency.peakInterval.orElse(-1);
        offPeakInterval = departureFrequency.offPeakInterval.orElse(-1);
    }

    public int getPeakInterval() {
        return peakInterval;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public int getOffPeakInterval() {
        return offPeakInterval;
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object){
            return true;
        }
        if (object == null || getClass() != object.getClass()){
            return false;
        }
        FrequencyBounds that = (FrequencyBounds) object;
        // All four intervals take part, matching the fields hashCode mixes.
        if (minInterval != that.minInterval) return false;
        if (maxInterval != that.maxInterval) return false;
        if (peakInterval != that.peakInterval) return false;
        return offPeakInterval == that.offPeakInterval;

    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31. For min 1, max 2, peak 3 and off-peak 4: 1, then
        // 33, then 1026, then 31810.
        int result = minInterval;
        result = 31 * result + maxInterval;
        result = 31 * result + peakInterval;
        result = 31 * result + offPeakInterval;
        return result;
    }

    public static void setCache(Creator<DepartureFrequency, FrequencyBounds> cache) {
        FrequencyBounds.cache = cache;
    }

    public static DepartureFrequency toDepartureFrequency(FrequencyBounds frequencyBounds)
    {
        // Null comes back as null without reading the cache. Any other value dereferences the
        // cache.
        return frequencyBounds != null ? FrequencyBounds.cache.create(frequencyBounds) : null;
    }
}
