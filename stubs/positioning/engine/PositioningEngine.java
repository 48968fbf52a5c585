// Stand-in for the map SDK's positioning internals: the engine the measurement tasks are queued to; it keeps the latest measurement of each kind instead of computing positions. No native engine.
package positioning.engine;

import android.os.Handler;
import android.os.Looper;

import positioning.api.BleBeacon;
import positioning.api.CellMeasurement;
import positioning.api.GnssEvent;
import positioning.api.GnssLocation;
import positioning.api.WifiScanResult;
import positioning.core.api.EngineListener;
import positioning.manager.PositioningListener;
import positioning.manager.ScreenMonitor;

public class PositioningEngine implements PositioningListener, ScreenMonitor.ScreenListener, EngineListener {

    public final Handler taskQueue;
    public boolean running;
    public boolean screenOn = true;
    public GnssLocation lastLocation;
    public boolean lastLocationPeriodic;
    public GnssEvent lastEvent;
    public CellMeasurement lastCell;
    public WifiScanResult[] lastWifiScan;
    public BleBeacon[] lastBleScan;
    public long lastScanTimestamp;
    public int measurements;

    public PositioningEngine(Looper looper) {
        taskQueue = new Handler(looper);
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
        taskQueue.removeCallbacksAndMessages(null);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void onScreenStateChanged(boolean on) {
        screenOn = on;
    }

    synchronized void onGnssLocation(GnssLocation location, boolean periodic) {
        lastLocation = location;
        lastLocationPeriodic = periodic;
        measurements++;
    }

    synchronized void onGnssEvent(GnssEvent event) {
        lastEvent = event;
        measurements++;
    }

    synchronized void onCellMeasurement(CellMeasurement cell) {
        lastCell = cell;
        measurements++;
    }

    synchronized void onWifiScan(long timestamp, WifiScanResult[] results) {
        lastScanTimestamp = timestamp;
        lastWifiScan = results;
        measurements++;
    }

    synchronized void onBleScan(long timestamp, BleBeacon[] beacons) {
        lastScanTimestamp = timestamp;
        lastBleScan = beacons;
        measurements++;
    }
}
