// Stand-in for the map SDK's positioning internals: measurement kinds; the ordinals follow PositioningController.applyMode (1 cell, 2 Wi-Fi, 3 GNSS, 4 BLE, 14 all), those between are not used here. No native engine.
package positioning.api;

public enum MeasurementType {
    MSMTYPE_NONE,
    MSMTYPE_CELL,
    MSMTYPE_WIFI,
    MSMTYPE_GNSS,
    MSMTYPE_BLE,
    MSMTYPE_UNUSED_5,
    MSMTYPE_UNUSED_6,
    MSMTYPE_UNUSED_7,
    MSMTYPE_UNUSED_8,
    MSMTYPE_UNUSED_9,
    MSMTYPE_UNUSED_10,
    MSMTYPE_UNUSED_11,
    MSMTYPE_UNUSED_12,
    MSMTYPE_UNUSED_13,
    MSMTYPE_ALL
}
