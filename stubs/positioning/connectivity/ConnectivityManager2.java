// Stand-in for the map SDK's positioning internals: a source of connectivity changes with its listener. No native engine.
package positioning.connectivity;

import com.here.posclient.PosClientLib;

import positioning.api.ConnectivitySource;

public interface ConnectivityManager2 {

    interface Listener {
        void onConnectivityChanged(PosClientLib.a_2 connectivityState, ConnectivitySource.Type connectivityType);
    }
}
