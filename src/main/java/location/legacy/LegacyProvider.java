/*
 * Marker interface: a legacy provider adds nothing to LocationProvider.
 */
package location.legacy;

import location.LocationProvider;

public interface LegacyProvider extends LocationProvider {
}
