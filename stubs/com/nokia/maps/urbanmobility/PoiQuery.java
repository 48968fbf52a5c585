// Stand-in for the HERE SDK's internal link data behind the public Link (the name PoiQuery is the one the callers use). No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Link;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.LinkData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PoiQuery {
    public static Creator<Link, PoiQuery> cache;

    static {
        ClassInitializer.initialize(Link.class);
    }

    public final String url;
    public final String text;

    public PoiQuery(LinkData data) {
        url = data.url;
        text = data.text;
    }

    public static void setCache(Creator<Link, PoiQuery> cache) {
        PoiQuery.cache = cache;
    }

    /** Each link data as a public Link; an empty input gives the shared empty list. */
    public static Collection<Link> toLinks(Collection<LinkData> links) {
        if (links.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<Link> result = new ArrayList<>(links.size());
        for (LinkData link : links) {
            result.add(cache.create(new PoiQuery(link)));
        }
        return result;
    }
}
