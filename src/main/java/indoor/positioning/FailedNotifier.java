/*
 * Listener visitor that holds the connection error given at construction and passes it to each
 * notified listener's onConnectionFailed.
 */
package indoor.positioning;

import positioning.client.api.PositioningClient;

public class FailedNotifier implements IndoorPositionManager.ListenerVisitor {
    public final PositioningClient.ConnectionError error;

    public FailedNotifier(PositioningClient.ConnectionError error) {
        this.error = error;
    }

    @Override
    public void accept(IndoorPositionManager.ConnectionListener listener) {
        listener.onConnectionFailed(error);
    }
}
