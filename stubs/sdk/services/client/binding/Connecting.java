// Stand-in for the map SDK's positioning internals: something that binds to a service, and its listener. No native engine.
package sdk.services.client.binding;

public interface Connecting {

    void connect(ConnectionListener listener);

    void disconnect();

    interface ConnectionListener {
        void onConnected();

        void onConnectionFailed();

        void onDisconnected();
    }
}
