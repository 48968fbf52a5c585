/*
 * Adapter that exposes a LocationService as a registry Service, turning its connection events into
 * calls on the registry's Callback.
 */
package location.internal;

import sdk.positioning.services.connection.Service;
import sdk.positioning.services.connection.ServiceConnection;
import location.LocationServices;

public class ServiceClient implements Service {

    public final LocationService service;

    public ServiceClient(LocationService service) {
        this.service = service;
    }

    @Override
    public void connect(final Callback callback) {
        // Each event names LocationServices.serviceFactory, the same definition the providers use
        // to look up this client.
        service.connect(new ServiceConnection.Callbacks() {
            @Override
            public void onConnectionFailed() {
                callback.failed(LocationServices.serviceFactory);
            }

            @Override
            public void onConnected() {
                callback.bound(LocationServices.serviceFactory);
            }

            @Override
            public void onDisconnected() {
                callback.unbound(LocationServices.serviceFactory);
            }
        });
    }

    public LocationService getService() {
        return service;
    }

    @Override
    public void disconnect() {
        service.disconnect();
    }
}
