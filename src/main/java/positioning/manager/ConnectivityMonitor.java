/*
 * Holds a connectivity manager and a caller-supplied listener, and innerListener relays each
 * connectivity change to that outer listener. stop shuts the manager down as a
 * DefaultConnectivityManager and clears the field so a second call returns early.
 */
package positioning.manager;

import com.here.posclient.PosClientLib;

import positioning.api.ConnectivitySource;
import positioning.connectivity.ConnectivityManager2;
import positioning.connectivity.DefaultConnectivityManager;

public class ConnectivityMonitor implements ConnectivitySource {

    public ConnectivityManager2 connectivityManager;
    public final ConnectivityManager2.Listener outerListener;

    public final ConnectivityManager2.Listener innerListener = new ConnectivityManager2.Listener() {
        @Override
        public void onConnectivityChanged(PosClientLib.a_2 connectivityState, ConnectivitySource.Type
                connectivityType) {
            // State and type are forwarded exactly as received, and outerListener is non-null
            // because the constructor rejects null.
            outerListener.onConnectivityChanged(connectivityState, connectivityType);
        }
    };

    public ConnectivityMonitor(ConnectivityManager2.Listener listener) {
        if (listener == null) throw new IllegalArgumentException("connectivityListener is null");
        outerListener = listener;
    }

    public final void stop() {
        if (connectivityManager == null) return;
        ((DefaultConnectivityManager) connectivityManager).stop();
        connectivityManager = null;
    }
}
