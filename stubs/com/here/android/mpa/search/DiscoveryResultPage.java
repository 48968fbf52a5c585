// Stand-in for the HERE SDK's DiscoveryResultPage: the list of hits of a search. No engine: nothing is drawn.
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResultPage {
    private final List<PlaceLink> placeLinks;

    public DiscoveryResultPage(List<PlaceLink> placeLinks) {
        this.placeLinks = new ArrayList<>(placeLinks);
    }

    public List<PlaceLink> getPlaceLinks() {
        return new ArrayList<>(placeLinks);
    }
}
