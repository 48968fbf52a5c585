/*
 * Marker interface that adds nothing to LocationProvider.
 */
package location.passive;

import location.LocationProvider;

public interface PassiveProvider extends LocationProvider {
}
