// Stand-in for the HERE SDK's internal TransportTypeConverter: transport types as the lower-case names a board query sends. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.TransportType;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class TransportTypeConverter {
    public static Set<String> convert(EnumSet<TransportType> types) {
        Set<String> names = new LinkedHashSet<>();
        for (TransportType type : types) {
            names.add(type.name().toLowerCase());
        }
        return names;
    }
}
