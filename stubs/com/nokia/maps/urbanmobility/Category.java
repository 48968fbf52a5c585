// Stand-in for the HERE SDK's internal Category: the data of a stop passed on a section behind the public IntermediateStop. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.IntermediateStop;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.StopData;

public class Category {
    public static Creator<IntermediateStop, Category> cache;

    static {
        ClassInitializer.initialize(IntermediateStop.class);
    }

    public final String name;

    public Category(StopData data) {
        name = data.station != null ? data.station.name : "";
    }

    public static void setCache(Creator<IntermediateStop, Category> cache) {
        Category.cache = cache;
    }

    public static IntermediateStop toIntermediateStop(Category impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
