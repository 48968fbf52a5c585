/*
 * Registers a location callback with the shared GPS provider for the manager's client, but only
 * when the manager's radio map service is ready, and returns whether it did so.
 */
package indoor.positioning;

import app.radiomap.api.RadioMapExtended;
import location.LocationCallback;
import location.LocationServices;

public class ServiceForwarder implements RadioMapExtended {
    public final IndoorPositionManager manager;

    public ServiceForwarder(IndoorPositionManager manager) {
        this.manager = manager;
    }

    public boolean forward(LocationCallback callback) {
        if (IndoorPositionManager.isRadioMapReady(this.manager)) {
            LocationServices.gpsProvider.registerCallback(this.manager.serviceClient, callback);
            return true;
        }

        return false;
    }
}
