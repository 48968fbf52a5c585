/*
 * Requests GPS updates through the provider that LocationServices exposes and checks that one
 * simulated location reaches the callback unchanged. The permission and the enabled GPS provider
 * are set on Robolectric's LocationManager first. The registry creates the LocationServices
 * service before gpsProvider is read and cast to GpsProviderImpl.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import location.gps.GpsProvider;
import location.gps.GpsProviderImpl;
import sdk.positioning.services.ServiceRegistry;
import sdk.positioning.services.model.LocationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

    @Test
    public void aGpsRequestThroughLocationServicesReachesItsCallback() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ServiceRegistry registry = new ServiceRegistry(app);
        // The result of get is unused; the call is there to make the registry create the service.
        registry.get(LocationServices.serviceFactory);
        final List<Location> received = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                received.add(location);
            }

            @Override
            public void onLocationRequestFailed(LocationError error) {
            }

            @Override
            public void onOptionsChanged(LocationOptions options) {
            }
        };
        GpsProviderImpl provider = (GpsProviderImpl) LocationServices.gpsProvider;
        // Passing the main looper means callbacks are delivered on it, so that looper must be
        // idled after the simulated location.
        assertTrue(provider.requestUpdates(registry, new GpsProvider.GpsConfig(), callback, Looper.getMainLooper()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the location to registered listeners, and idling runs the
        // delivery posted to the main looper.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one location arrives, matching the sent latitude and longitude to within 1e-9.
        assertEquals(1, received.size());
        assertEquals(52.52, received.get(0).getLatitude(), 1e-9);
        assertEquals(13.40, received.get(0).getLongitude(), 1e-9);
    }
}
