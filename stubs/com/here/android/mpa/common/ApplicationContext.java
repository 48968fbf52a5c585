// Stand-in for the HERE SDK's ApplicationContext: holds the Android context and the settings given for engine init. No engine: nothing is drawn.
package com.here.android.mpa.common;

import android.content.Context;

/** What MapEngine.init receives; the stand-in only keeps the values. */
public class ApplicationContext {
    private final Context context;
    private String appId;
    private String appCode;
    private String licenseKey;
    private GeoCoordinate mapCenter;

    public ApplicationContext(Context context) {
        this.context = context;
    }

    public ApplicationContext setAppIdCode(String appId, String appCode) {
        this.appId = appId;
        this.appCode = appCode;
        com.nokia.maps.ApplicationContextImpl.setAppIdCode(appId, appCode);
        return this;
    }

    public ApplicationContext setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public ApplicationContext setMapCenter(double latitude, double longitude) {
        this.mapCenter = new GeoCoordinate(latitude, longitude);
        return this;
    }

    Context getContext() {
        return context;
    }

    /** The centre a new map starts at, or null if none was set. */
    public GeoCoordinate getMapCenter() {
        return mapCenter;
    }
}
