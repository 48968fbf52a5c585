// Stand-in for the HERE SDK's SearchRequest: without place data it finds only a query that is itself a "latitude,longitude" pair. No engine: nothing is drawn.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest extends Request<DiscoveryResultPage> {
    private final String query;
    private GeoCoordinate searchCenter;

    public SearchRequest(String query) {
        this.query = query;
    }

    public SearchRequest setSearchCenter(GeoCoordinate center) {
        // Kept but unused here; the HERE SDK searches around this center.
        this.searchCenter = center;
        return this;
    }

    /** One hit if the query reads as "lat,lon" (a valid coordinate), else an empty page. */
    @Override
    protected DiscoveryResultPage compute() {
        List<PlaceLink> links = new ArrayList<>();
        String[] parts = query == null ? new String[0] : query.split(",");
        if (parts.length == 2 && getCollectionSize() > 0) {
            try {
                GeoCoordinate c = new GeoCoordinate(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                if (c.isValid()) {
                    links.add(new PlaceLink(c, query.trim(), query.trim()));
                }
            } catch (NumberFormatException e) {
                // not a coordinate: no hit
            }
        }
        return new DiscoveryResultPage(links);
    }
}
