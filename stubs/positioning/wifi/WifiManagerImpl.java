// Stand-in for the map SDK's positioning internals: Wi-Fi scans from Android's WifiManager broadcasts. No native engine.
package positioning.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.util.Pair;

import positioning.api.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

public class WifiManagerImpl implements WifiManager {

    public final Context context;
    public BroadcastReceiver receiver;
    public Pair<Long, List<WifiScanResult>> lastScans;

    public WifiManagerImpl(Context context) {
        this.context = context;
    }

    public synchronized Pair<Long, List<WifiScanResult>> getLastScans() {
        return lastScans;
    }

    public synchronized void start(final WifiManager.Listener listener) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                WifiManager.ScanData data = read();
                if (data != null) {
                    listener.onScanResults(data);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public synchronized WifiManager.ScanData read() {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scans;
        try {
            scans = wifi == null ? null : wifi.getScanResults();
        } catch (SecurityException e) {
            scans = null;
        }
        if (scans == null) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        List<WifiScanResult> results = new ArrayList<>();
        for (ScanResult scan : scans) {
            results.add(new WifiScanResult(scan.BSSID, scan.level, scan.timestamp / 1000));
        }
        lastScans = new Pair<Long, List<WifiScanResult>>(now, results);
        return new WifiManager.ScanData(now, results, true);
    }

    public synchronized void stop() {
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
