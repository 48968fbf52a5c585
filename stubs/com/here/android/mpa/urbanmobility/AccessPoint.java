// Stand-in for the HERE SDK's AccessPoint: a named entrance of a station. No engine.
package com.here.android.mpa.urbanmobility;

public class AccessPoint {
    private final String name;

    public AccessPoint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
