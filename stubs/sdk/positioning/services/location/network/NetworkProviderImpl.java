// Stand-in for the map SDK's positioning internals: the network location provider, on the shared provider logic. No native engine.
package sdk.positioning.services.location.network;

import location.BaseLocationProvider;

public class NetworkProviderImpl extends BaseLocationProvider implements NetworkProvider {
}
