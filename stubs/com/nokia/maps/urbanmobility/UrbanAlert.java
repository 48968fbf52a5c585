// Stand-in for the HERE SDK's internal UrbanAlert: the data of a service alert on a section behind the public Alert. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.Alert;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;

import urban.transit.client.api.request.model.AlertData;

public class UrbanAlert {
    public static Creator<Alert, UrbanAlert> cache;

    static {
        ClassInitializer.initialize(Alert.class);
    }

    public final String text;

    public UrbanAlert(AlertData data) {
        text = data.text;
    }

    public static void setCache(Creator<Alert, UrbanAlert> cache) {
        UrbanAlert.cache = cache;
    }

    public static Alert toAlert(UrbanAlert impl) {
        return impl != null ? cache.create(impl) : null;
    }
}
