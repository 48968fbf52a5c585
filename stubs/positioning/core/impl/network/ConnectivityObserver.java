// Stand-in for the map SDK's positioning internals: the events a connectivity monitor reports. No native engine.
package positioning.core.impl.network;

import com.here.posclient.PosClientLib;

import positioning.core.api.Connectivity;

public class ConnectivityObserver {

    public interface ConnectivityManagerEvents {
        void onConnectivityChanged(PosClientLib.a_2 event, Connectivity.NetworkInfo networkInfo);
    }
}
