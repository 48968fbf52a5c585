/*
 * Converts a CoverageData response into an explored area: integer centre coordinates and a radius,
 * plus the stations and transports found there. Each element becomes a public Station or Transport
 * through UrbanStation or UrbanTransport. After construction neither collection field is null:
 * empty input gives an immutable empty list, and otherwise a sized ArrayList is filled in source
 * order. Getters return read-only views, and equals and hashCode cover all five fields.
 * toExploredCoverage converts an instance through the Creator that setCache stores.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.ExploredCoverage;
import com.here.android.mpa.urbanmobility.Station;
import com.here.android.mpa.urbanmobility.Transport;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import urban.transit.client.api.request.model.CoverageData;
import urban.transit.client.api.request.model.StationData;
import urban.transit.client.api.request.model.TransportData;

public class UrbanExploredCoverage {

    /**
     * Shared Creator, written by setCache and read by toExploredCoverage.
     */
    public static Creator<ExploredCoverage, UrbanExploredCoverage> cache;

    static
    {
        ClassInitializer.initialize(ExploredCoverage.class);
    }

    public int coverageX;

    public int coverageY;

    public int coverageRadius;

    public List<Station> stations;

    public Collection<Transport> transports;

    public UrbanExploredCoverage(CoverageData exploredCoverage) {
        coverageX = exploredCoverage.coverageX;
        coverageY = exploredCoverage.coverageY;
        // The source field is called radius. Its value is copied unchanged.
        coverageRadius = exploredCoverage.radius;
        // exploredCoverage.stations must be non-null, because Collections.unmodifiableCollection
        // rejects null. The same holds for transports below.
        Collection<StationData> stationList = Collections.unmodifiableCollection(exploredCoverage.stations);
        if(!stationList.isEmpty()) {
            stations = new ArrayList<Station>(stationList.size());
            for (StationData station : stationList) {
                // Each StationData is wrapped in an UrbanStation and converted with
                // UrbanStation.toStation.
                stations.add(UrbanStation.toStation(new UrbanStation(station)));
            }
        }
        else {
            stations = Collections.emptyList();
        }
        Collection<TransportData> transportList = Collections.unmodifiableCollection(exploredCoverage.transports);
        if (transportList.isEmpty()) {
            transports = Collections.emptyList();
        }
        else {
            // At run time this is an ArrayList even though the field is declared as a Collection.
            // equals and hashCode therefore get list semantics, where order matters.
            transports = new ArrayList<Transport>(transportList.size());
            for (TransportData transport : transportList) {
                transports.add(UrbanTransport.toTransport(new UrbanTransport(transport)));
            }
        }
    }

    public int getCoverageY() {
        return coverageY;
    }

    public Collection<Station> getStations() {
        // A read-only view of the stored list. Trying to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableCollection(stations);
    }

    public int getCoverageRadius() {
        return coverageRadius;
    }

    public Collection<Transport> getTransports() {
        return Collections.unmodifiableCollection(transports);
    }

    public int getCoverageX() {
        return coverageX;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object){
            return true;
        }
        if (object == null || getClass() != object.getClass()){
            return false;
        }
        UrbanExploredCoverage that = (UrbanExploredCoverage) object;
        if (coverageX != that.coverageX) return false;
        if (coverageY != that.coverageY) return false;
        if (coverageRadius != that.coverageRadius) return false;
        // List equality, so two coverages with the same stations in a different order are not
        // equal. The transports comparison below behaves the same way.
        if (!stations.equals(that.stations)) return false;
        return transports.equals(that.transports);

    }

    @Override
    public int hashCode() {
        // Mixes all five fields with multiplier 31, in the same set of fields that equals
        // compares.
        int result = coverageX;
        result = 31 * result + coverageY;
        result = 31 * result + coverageRadius;
        result = 31 * result + stations.hashCode();
        result = 31 * result + transports.hashCode();
        return result;
    }

    public static void setCache(Creator<ExploredCoverage, UrbanExploredCoverage> cache) {
        UrbanExploredCoverage.cache = cache;
    }

    public static ExploredCoverage toExploredCoverage(UrbanExploredCoverage nbExpCov){
        // Null comes back as null. Otherwise the cache must already be set.
        return nbExpCov != null ? UrbanExploredCoverage.cache.create(nbExpCov) : null;
    }
}
