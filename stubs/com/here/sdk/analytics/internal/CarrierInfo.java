// Stand-in for the map SDK's analytics internals: the mobile carrier's name, country code and network code. No native engine.
package com.here.sdk.analytics.internal;

public class CarrierInfo {
    public final String name;
    public final String mcc;
    public final String carrierId;

    public CarrierInfo(String name, String mcc, String carrierId) {
        this.name = name;
        this.mcc = mcc;
        this.carrierId = carrierId;
    }
}
