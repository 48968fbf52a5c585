/*
 * Connection type for the location service; ServiceListener is an empty marker that CallbackHolder
 * implements.
 */
package location.internal;

import sdk.positioning.services.connection.ServiceConnection;

public interface LocationService extends ServiceConnection {

    interface ServiceListener {
    }
}
