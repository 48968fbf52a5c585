/*
 * Receiver for location results, request failures and option changes; CallbackHolder and the
 * notifier runnables call these methods.
 */
package location;

import android.location.Location;

import sdk.positioning.services.model.LocationError;

public interface LocationCallback {

    void onLocationChanged(Location location);

    void onLocationRequestFailed(LocationError error);

    void onOptionsChanged(LocationOptions options);

}
