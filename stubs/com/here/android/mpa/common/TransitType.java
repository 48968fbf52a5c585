// Stand-in for the HERE SDK's TransitType: the kinds of public transport. No engine: nothing is drawn.
package com.here.android.mpa.common;

public enum TransitType {
    BUS_PUBLIC, BUS_TOURISTIC, BUS_INTERCITY, BUS_EXPRESS, RAIL_METRO, RAIL_LIGHT, RAIL_REGIONAL,
    TRAIN_REGIONAL, TRAIN_INTERCITY, TRAIN_HIGH_SPEED, MONORAIL, AERIAL, INCLINED, WATER, AIRLINE,
    ORDERED_SERVICES_OR_TAXI, UNKNOWN
}
