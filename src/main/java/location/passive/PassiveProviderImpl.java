/*
 * Passive provider that only reads. It resolves the location service the same way
 * BaseLocationProvider does in order to return the last location, and it reports Availability.None
 * as its status without consulting the service.
 */
package location.passive;

import android.location.Location;

import sdk.positioning.core.Availability;
import sdk.positioning.services.ServiceRegistry;
import sdk.positioning.services.connection.Service;
import location.LocationCallback;
import location.LocationServices;
import location.internal.CallbackHolder;
import location.internal.LocationService;
import location.internal.LocationServiceImpl;
import location.internal.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class PassiveProviderImpl implements PassiveProvider {

    private final Map<LocationCallback, CallbackHolder> listeners = new HashMap<LocationCallback, CallbackHolder>();
    public final Service.Resolver<ServiceClient> serviceProvider =
            new Service.Resolver<ServiceClient>() {
                @Override
                public ServiceClient resolve(ServiceRegistry registry) {
                    ServiceClient instance = null;

                    // Exceptions from the lookup or the cast are swallowed into a null result.
                    try {
                        instance = (ServiceClient) registry.get(LocationServices.serviceFactory);
                    } catch (Exception ignored) {}

                    return instance;
                }
            };

    @Override
    public Location getLastLocation(ServiceRegistry registry) {
        // Goes through getService, which returns the same field that BaseLocationProvider reads
        // directly; a missing client or service gives null.
        ServiceClient serviceClient = serviceProvider.resolve(registry);

        LocationService service = serviceClient == null ? null : serviceClient.getService();
        return service == null ? null : ((LocationServiceImpl) service).getLastLocation();
    }

    @Override
    public int getStatus(ServiceRegistry registry) {
        // The registry is ignored, so this status never depends on the service.
        return (int) Availability.None.value;
    }

    @Override
    public void requestLocationUpdates(ServiceRegistry registry, Availability availability, boolean enabled) {

    }

    @Override
    public void removeLocationUpdates(ServiceRegistry registry, LocationCallback callback) {

    }
}
