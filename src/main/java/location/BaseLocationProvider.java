/*
 * Shared provider behaviour that looks up the location service in the registry on every call and
 * forwards the call to it. Each method first resolves the ServiceClient through serviceProvider,
 * then casts its service to LocationServiceImpl. When the lookup yields nothing, reads return null
 * or Availability.None and writes return without effect. Callback holders live in listeners:
 * subclasses fill it and removeLocationUpdates drains it, both while holding the instance lock.
 */
package location;

import android.location.Location;

import sdk.positioning.core.Availability;
import sdk.positioning.services.ServiceRegistry;
import sdk.positioning.services.connection.Service;
import location.internal.CallbackHolder;
import location.internal.LocationService;
import location.internal.LocationServiceImpl;
import location.internal.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class BaseLocationProvider implements LocationProvider {

    /**
     * Maps each registered callback to the holder that was handed to the service; the shown
     * writers lock on this before touching this HashMap.
     */
    public final Map<LocationCallback, CallbackHolder> listeners = new HashMap<>();
    public final Service.Resolver<ServiceClient> serviceProvider =
            new Service.Resolver<ServiceClient>() {
                @Override
                public ServiceClient resolve(ServiceRegistry registry) {
                    ServiceClient instance = null;

                    // Any exception from the lookup or the cast is swallowed, so a missing or
                    // mismatched service shows up only as a null result.
                    try {
                        instance = (ServiceClient) registry.get(LocationServices.serviceFactory);
                    } catch (Exception ignored) {}

                    return instance;
                }
            };

    @Override
    public Location getLastLocation(ServiceRegistry registry) {
        LocationService service = findService(registry);
        return service == null ? null : ((LocationServiceImpl) service).getLastLocation();
    }

    @Override
    public int getStatus(ServiceRegistry registry) {
        LocationService service = findService(registry);

        return service == null ? (int) Availability.None.value : ((LocationServiceImpl) service).getStatus();
    }

    public LocationService findService(ServiceRegistry registry) {
        ServiceClient serviceClient = serviceProvider.resolve(registry);

        return serviceClient == null ? null : serviceClient.service;
    }

    @Override
    public void removeLocationUpdates(ServiceRegistry registry, LocationCallback callback) {
        synchronized (this) {
            LocationService service = findService(registry);
            if (service == null) {
                return;
            }

            // The holder leaves the map before the service is told, and an unknown callback
            // returns here without any service call.
            CallbackHolder holder = listeners.remove(callback);
            if (holder == null) {
                return;
            }

            ((LocationServiceImpl) service).removeLocationUpdates(holder);
        }
    }

    @Override
    public void requestLocationUpdates(ServiceRegistry registry, Availability availability, boolean enabled) {
        // No callback or holder is involved here: once the service is found, only the availability
        // and the flag go on to setProviderEnabled.
        LocationService service = findService(registry);
        if (service == null) {
            return;
        }

        ((LocationServiceImpl) service).setProviderEnabled(availability, enabled);
    }
}
