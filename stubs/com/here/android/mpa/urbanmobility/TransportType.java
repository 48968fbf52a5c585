// Stand-in for the HERE SDK's TransportType: the kind of transport of a route section. No engine.
package com.here.android.mpa.urbanmobility;

public enum TransportType {
    TRAIN_INTERCITY,
    TRAIN_INTERREGIONAL_AND_FAST,
    TRAIN_REGIONAL_AND_OTHER,
    TRAIN_CITY,
    BUS,
    WATER_BOAT_OR_FERRYS,
    RAIL_UNDEGROUND_OR_SUBWAY,
    RAIL_TRAM,
    ORDERED_SERVICES_OR_TAXI,
    RAIL_INCLINED,
    AERIAL,
    BUS_RAPID,
    RAIL_MONORAIL,
    FLIGHT,
    WALK,
    UNKNOWN
}
