/*
 * Common contract for location providers, in which each call takes the registry where the location
 * service is looked up.
 */
package location;

import android.location.Location;

import sdk.positioning.core.Availability;
import sdk.positioning.services.ServiceDefinition;
import sdk.positioning.services.ServiceRegistry;

public interface LocationProvider {

    Location getLastLocation(ServiceRegistry registry);

    void requestLocationUpdates(ServiceRegistry registry, Availability availability, boolean enabled);

    void removeLocationUpdates(ServiceRegistry registry, LocationCallback callback);

    int getStatus(ServiceRegistry registry);


    /**
     * Base for provider configurations passed as service options; GpsConfig.applySettings reads
     * its enabled flag.
     */
    abstract class ProviderState<T> implements ServiceDefinition.Options {

        public boolean enabled;

        public ProviderState() {
        }

    }


}
