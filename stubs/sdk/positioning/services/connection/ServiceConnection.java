// Stand-in for the map SDK's positioning internals: a connection to the positioning service and its callbacks. No native engine.
package sdk.positioning.services.connection;

public interface ServiceConnection {

    void connect(Callbacks callbacks);

    void disconnect();

    interface Callbacks {
        void onConnected();

        void onConnectionFailed();

        void onDisconnected();
    }
}
