// Stand-in for the map SDK's positioning internals: follows Android's connectivity broadcasts and reports them to its listener. No native engine.
package positioning.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.here.posclient.PosClientLib;

import positioning.api.ConnectivitySource;

public class DefaultConnectivityManager implements ConnectivityManager2 {

    public final Context context;
    public final ConnectivityManager2.Listener listener;
    public BroadcastReceiver receiver;
    public ConnectivitySource.Type type = ConnectivitySource.Type.NONE;

    public DefaultConnectivityManager(Context context, ConnectivityManager2.Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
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
        update();
    }

    public void update() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        ConnectivitySource.Type newType;
        if (info == null || !info.isConnected()) {
            newType = ConnectivitySource.Type.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            newType = ConnectivitySource.Type.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            newType = ConnectivitySource.Type.MOBILE;
        } else {
            newType = ConnectivitySource.Type.OTHER;
        }
        PosClientLib.a_2 state;
        if (newType == ConnectivitySource.Type.NONE) {
            state = PosClientLib.a_2.CONNECTION_DISCONNECTED;
        } else if (type == ConnectivitySource.Type.NONE) {
            state = PosClientLib.a_2.CONNECTION_CONNECTED;
        } else {
            state = PosClientLib.a_2.CONNECTION_CHANGED;
        }
        type = newType;
        listener.onConnectivityChanged(state, newType);
    }

    public void stop() {
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
