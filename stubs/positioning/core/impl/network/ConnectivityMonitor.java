// Stand-in for the map SDK's positioning internals: follows Android's connectivity broadcasts for the scheduler. No native engine.
package positioning.core.impl.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.here.posclient.PosClientLib;

import positioning.core.api.Connectivity;

public class ConnectivityMonitor {

    public final Context context;
    public final ConnectivityManager connectivityManager;
    public Connectivity.NetworkInfo networkInfo;
    public ConnectivityObserver.ConnectivityManagerEvents listener;
    public BroadcastReceiver receiver;

    public ConnectivityMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Null when Android reports no network. */
    public Connectivity.NetworkInfo toNetworkInfo(android.net.NetworkInfo info) {
        if (info == null) {
            return null;
        }
        Connectivity.NetworkInfo result = new Connectivity.NetworkInfo();
        result.unavailable = !info.isConnected();
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            result.type = Connectivity.Type.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            result.type = Connectivity.Type.MOBILE;
        } else {
            result.type = Connectivity.Type.OTHER;
        }
        return result;
    }

    public void setListener(ConnectivityObserver.ConnectivityManagerEvents listener) {
        this.listener = listener;
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                update();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void update() {
        Connectivity.NetworkInfo info = toNetworkInfo(connectivityManager.getActiveNetworkInfo());
        Connectivity.NetworkInfo old = networkInfo;
        networkInfo = info;
        ConnectivityObserver.ConnectivityManagerEvents events = listener;
        if (events == null) {
            return;
        }
        if (info == null || info.unavailable) {
            events.onConnectivityChanged(PosClientLib.a_2.CONNECTION_DISCONNECTED, info == null ? new Connectivity.NetworkInfo() : info);
        } else if (old == null || old.unavailable) {
            events.onConnectivityChanged(PosClientLib.a_2.CONNECTION_CONNECTED, info);
        } else {
            events.onConnectivityChanged(PosClientLib.a_2.CONNECTION_CHANGED, info);
        }
    }

    public void stop() {
        listener = null;
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
