// Stand-in for the HERE SDK's urban mobility ErrorCode: the outcome of an urban mobility request. No engine.
package com.here.android.mpa.urbanmobility;

public enum ErrorCode {
    NONE,
    UNKNOWN,
    CANCELLED,
    INVALID_CREDENTIALS,
    INVALID_PARAMETERS,
    INVALID_PERIOD,
    INVALID_RESPONSE,
    NETWORK_COMMUNICATION,
    NOT_FOUND,
    NO_COVERAGE,
    NO_STATION_NEARBY,
    OPERATION_NOT_ALLOWED,
    OUT_OF_MEMORY,
    ROUTING_NOT_POSSIBLE,
    SERVICE_UNAVAILABLE,
    START_DESTINATION_TOO_CLOSE,
    UNAVAILABLE_API
}
