/*
 * Holds the service definition that the registry uses to build the location service, along with
 * static provider instances. Each createService call builds a LocationServiceImpl, wraps it in the
 * ServiceClient that the providers later retrieve, and replaces all four static providers with new
 * objects.
 */
package location;

import android.content.Context;

import sdk.positioning.services.ServiceDefinition;
import sdk.positioning.services.connection.Service;
import location.gps.GpsProvider;
import location.gps.GpsProviderImpl;
import location.internal.LocationServiceImpl;
import location.internal.ServiceClient;
import location.legacy.LegacyProvider;
import location.legacy.LegacyProviderImpl;
import sdk.positioning.services.location.network.NetworkProvider;
import sdk.positioning.services.location.network.NetworkProviderImpl;
import location.passive.PassiveProvider;
import location.passive.PassiveProviderImpl;

public class LocationServices {

    public static final ServiceDefinition<ServiceDefinition.Options.Extras> serviceFactory = new ServiceDefinition<ServiceDefinition.Options.Extras>() {

        @Override
        public Service createService(Context context, ServiceDefinition.Options options) {
            LocationServiceImpl service = new LocationServiceImpl(context);
            ServiceClient client = new ServiceClient(service);
            // Because the providers are assigned here, they stay null until the service is first
            // created, and each replacement starts with an empty listener map.
            gpsProvider = new GpsProviderImpl();
            networkProvider = new NetworkProviderImpl();
            legacyProvider = new LegacyProviderImpl();
            passiveProvider = new PassiveProviderImpl();
            return client;
        }

    };

    public static GpsProvider gpsProvider;
    public static NetworkProvider networkProvider;
    public static LegacyProvider legacyProvider;
    public static PassiveProvider passiveProvider;
}
