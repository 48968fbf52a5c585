// Stand-in for the map SDK's positioning internals: the network location provider's type. No native engine.
package sdk.positioning.services.location.network;

import location.LocationProvider;

public interface NetworkProvider extends LocationProvider {
}
