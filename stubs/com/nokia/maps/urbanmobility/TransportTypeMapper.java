// Stand-in for the HERE SDK's internal TransportTypeMapper: maps between TransitType, TransportType and the transit client's modes. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.TransitType;
import com.here.android.mpa.urbanmobility.TransportType;

import urban.transit.client.api.request.model.TransportMode;

import java.util.EnumSet;
import java.util.Set;

public class TransportTypeMapper {
    public static TransportType fromTransitType(TransitType type) {
        switch (type) {
            case BUS_PUBLIC:
            case BUS_TOURISTIC:
            case BUS_INTERCITY:
                return TransportType.BUS;
            case BUS_EXPRESS:
                return TransportType.BUS_RAPID;
            case RAIL_METRO:
                return TransportType.RAIL_UNDEGROUND_OR_SUBWAY;
            case RAIL_LIGHT:
                return TransportType.RAIL_TRAM;
            case RAIL_REGIONAL:
            case TRAIN_REGIONAL:
                return TransportType.TRAIN_REGIONAL_AND_OTHER;
            case TRAIN_INTERCITY:
                return TransportType.TRAIN_INTERCITY;
            case TRAIN_HIGH_SPEED:
                return TransportType.TRAIN_INTERREGIONAL_AND_FAST;
            case MONORAIL:
                return TransportType.RAIL_MONORAIL;
            case AERIAL:
                return TransportType.AERIAL;
            case INCLINED:
                return TransportType.RAIL_INCLINED;
            case WATER:
                return TransportType.WATER_BOAT_OR_FERRYS;
            case AIRLINE:
                return TransportType.FLIGHT;
            case ORDERED_SERVICES_OR_TAXI:
                return TransportType.ORDERED_SERVICES_OR_TAXI;
            default:
                return TransportType.UNKNOWN;
        }
    }

    /** The modes and the transport types share their names. */
    public static TransportType fromMode(TransportMode mode) {
        return TransportType.valueOf(mode.name());
    }

    public static Set<TransportMode> toModes(EnumSet<TransportType> types) {
        Set<TransportMode> modes = EnumSet.noneOf(TransportMode.class);
        for (TransportType type : types) {
            if (type != TransportType.UNKNOWN) {
                modes.add(TransportMode.valueOf(type.name()));
            }
        }
        return modes;
    }
}
