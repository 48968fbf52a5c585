/*
 * Adapts the connector to the registry's component contract. Subscribing binds the connector and
 * relays connected, disconnected and failed events to the registry listener, each keyed by the
 * module's shared factory; releasing drops the binding.
 */
package app.usage.ipc;

import sdk.services.client.binding.Component;
import sdk.services.client.binding.ComponentHelper.Listener;
import sdk.services.client.binding.Connecting;
import app.usage.UsageTrackingModule;

public class UsageTrackingHelper implements Component {
    public final UsageTrackingConnector connector;

    public UsageTrackingHelper(UsageTrackingConnector connector) {
        this.connector = connector;
    }

    @Override
    public void subscribe(final Callback callback) {
        // The callback is cast to ComponentHelper.Listener, so it must be of that type for any
        // event to be delivered.
        this.connector.bind(new Connecting.ConnectionListener() {
            @Override
            public void onConnected() {
                ((Listener) callback).connected(UsageTrackingModule.trackerFactory);
            }

            @Override
            public void onDisconnected() {
                ((Listener) callback).disconnected(UsageTrackingModule.trackerFactory);
            }

            @Override
            public void onConnectionFailed() {
                ((Listener) callback).failed(UsageTrackingModule.trackerFactory);
            }
        });
    }

    @Override
    public void release() {
        this.connector.disconnect();
    }
}
