// Stand-in for the map SDK's analytics internals: answers a location request with the newest last-known fix of Android's LocationManager. No native engine.
package com.here.sdk.analytics.internal;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationRequestImpl implements LocationRequest {
    private final Application app;
    private final LocationRequestListener listener;

    public LocationRequestImpl(Application app, LocationRequestListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void start() {
        Location newest = null;
        try {
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            LogHelpers.e("LocationRequest", "no location permission: " + e.getMessage());
        }
        listener.onLocation(newest);
    }
}
