// Stand-in for the urban transit client's TransportMode: the modes a transit section can use. No service.
package urban.transit.client.api.request.model;

public enum TransportMode {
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
    WALK
}
