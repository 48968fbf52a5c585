// Stand-in for the HERE SDK's RoutingError: the outcome of a route calculation. No engine.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE,
    UNKNOWN,
    INVALID_PARAMETERS,
    GRAPH_DISCONNECTED,
    GRAPH_DISCONNECTED_CHECK_OPTIONS,
    NETWORK_COMMUNICATION,
    OPERATION_NOT_ALLOWED
}
