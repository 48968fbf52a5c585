/*
 * GPS provider that registers callbacks with the location service using a request built from a
 * GpsConfig, and that exposes feature toggles.
 */
package location.gps;

import android.os.Looper;

import positioning.client.common.FeatureFlags;
import sdk.positioning.services.ServiceRegistry;
import location.BaseLocationProvider;
import location.LocationCallback;
import location.internal.CallbackHolder;
import location.internal.LocationRequest;
import location.internal.LocationService;
import location.internal.LocationServiceImpl;

public class GpsProviderImpl extends BaseLocationProvider implements GpsProvider {

    /**
     * Holds the instance lock across the lookup, the map update and the service request, matching
     * removeLocationUpdates. An existing holder is reused, so a callback keeps the looper from its
     * first registration. Returns false when the service is missing or rejects the request; a
     * rejection also removes the callback's holder, even one stored by an earlier successful call.
     */
    public boolean requestUpdates(ServiceRegistry registry, GpsProvider.GpsConfig gpsConfig, LocationCallback callback, Looper looper) {
        synchronized (this) {
            LocationService service = findService(registry);

            if (service == null) {
                return false;
            }

            CallbackHolder holder = listeners.get(callback);
            if (holder == null) {
                holder = new CallbackHolder(callback, looper);
                listeners.put(callback, holder);
            }

            LocationRequest options = gpsConfig.createOptions();
            boolean requested = ((LocationServiceImpl) service).requestLocationUpdates(options, holder);
            if (!requested) {
                listeners.remove(callback);
                return false;
            }
        }

        return true;
    }

    @Override
    public void setFeature(ServiceRegistry registry, FeatureFlags feature, boolean enabled) {
        LocationService service = findService(registry);
        if (service == null) {
            return;
        }

        ((LocationServiceImpl) service).setFeature(feature.value, enabled);
    }

    @Override
    public int getFeatures(ServiceRegistry registry) {
        LocationService service = findService(registry);

        // The service's feature mask is narrowed with an int cast.
        return service == null ? 0 : (int) ((LocationServiceImpl) service).getFeatures();
    }

    @Override
    public void registerCallback(ServiceRegistry registry, LocationCallback callback) {
        // A null looper makes CallbackHolder use the calling thread's looper, and the success
        // result is dropped.
        requestUpdates(registry, new GpsProvider.GpsConfig(), callback, null);
    }

}
