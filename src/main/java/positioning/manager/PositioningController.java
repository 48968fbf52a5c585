/*
 * Feeds GNSS, Wi-Fi, BLE and cell measurements into a positioning engine. Each source's listener
 * field wraps incoming data in a task and posts it to the engine's task queue only while the
 * engine reports running, so the controller's listener must be a PositioningEngine. Each setter
 * stops the source it held before, rejects null, stores the new one and, with autoStart, starts it
 * with the matching listener. Wi-Fi results pass through the WifiFilter, which is seeded from the
 * Wi-Fi manager's last scans.
 */
package positioning.manager;

import android.location.Location;
import android.location.LocationListener;
import android.util.Pair;

import positioning.api.BleBeacon;
import positioning.api.CellMeasurement;
import positioning.api.GnssEvent;
import positioning.api.GnssLocation;
import positioning.api.MeasurementController;
import positioning.api.MeasurementType;
import positioning.api.ResultCode;
import positioning.api.WifiScanResult;
import positioning.ble.BleManager;
import positioning.cell.CellManager;
import positioning.cell.CellManagerImpl;
import positioning.engine.BleScanTask;
import positioning.engine.CellMeasurementTask;
import positioning.engine.GnssEventTask;
import positioning.engine.GnssLocationTask;
import positioning.engine.PositioningEngine;
import positioning.engine.WifiScanTask;
import positioning.gnss.GnssManager;
import positioning.gnss.GnssManagerImpl;
import positioning.wifi.WifiFilter;
import positioning.wifi.WifiFilterImpl;
import positioning.wifi.WifiManager;
import positioning.wifi.WifiManagerImpl;

import java.util.List;

public class PositioningController implements MeasurementController {

    public final PositioningListener listener;
    /**
     * When true, BLE scanning starts together with the BLE manager and is stopped again in
     * stopBle.
     */
    public boolean started;
    /**
     * When true, GNSS also gets a direct GPS location listener in setGnssManager, which stopGnss
     * removes again.
     */
    public boolean gnssAutoStart;
    public GnssManager gnssManager;
    public WifiManager wifiManager;
    public WifiFilter wifiFilter;
    public BleManager bleManager;
    public CellManager cellManager;

    public final WifiManager.Listener wifiListener = new WifiManager.Listener() {
        @Override
        public void onScanResults(final WifiManager.ScanData wdata) {
            WifiFilter filter = wifiFilter;
            // Scans that arrive before a filter is set are dropped.
            if (filter == null) return;
            ((WifiFilterImpl) filter).update(wdata.results);
            // Notify with filtered results only.
            WifiScanResult[] filtered = ((WifiFilterImpl) wifiFilter).getResults();
            PositioningEngine engine = (PositioningEngine) listener;
            if (engine.isRunning()) {
                // Tasks are posted only while the engine runs, and data arriving at other times is
                // discarded, not queued.
                engine.taskQueue.post(new WifiScanTask(engine, wdata.timestamp, filtered, false, wdata.finished));
            }
        }
    };

    public final GnssManager.Listener gnssListener = new GnssManager.Listener() {

        @Override
        public void onLocation(Location data, boolean isPeriodic) {
            GnssLocation location = new GnssLocation(data);
            PositioningEngine engine = (PositioningEngine) listener;
            if (engine.isRunning()) {
                engine.taskQueue.post(new GnssLocationTask(engine, location, isPeriodic));
            }
        }

        @Override
        public void onEvent(GnssEvent event) {
            PositioningEngine engine = (PositioningEngine) listener;
            if (engine.isRunning()) {
                engine.taskQueue.post(new GnssEventTask(engine, event));
            }
        }
    };

    public final CellManager.Listener cellListener = new CellManager.Listener() {
        @Override
        public void onCellMeasurement(CellMeasurement data) {
            PositioningEngine engine = (PositioningEngine) listener;
            if (engine.isRunning()) {
                engine.taskQueue.post(new CellMeasurementTask(engine, data));
            }
        }
    };

    public final BleManager.Listener bleListener =
            new BleManager.Listener() {

        @Override
        public void onScanResults(BleManager.ScanData scans) {
            // The list is copied into an array of exactly its size, so the task holds a snapshot
            // of the beacons.
            BleBeacon[] beacons = scans.beacons.toArray(new BleBeacon[scans.beacons.size()]);
            PositioningEngine engine = (PositioningEngine) listener;
            if (engine.isRunning()) {
                engine.taskQueue.post(new BleScanTask(engine, scans.timestamp, beacons, scans.finished));
            }
        }
    };

    public PositioningController(PositioningListener listener) {
        this.listener = listener;
    }

    public void applyMode() {
        // The mode is fixed, so each call takes the same branch.
        final MeasurementType mode = MeasurementType.MSMTYPE_ALL;
        // Stops the sources selected by the measurement type.
        switch (mode.ordinal()) {
            case 1:
                stopCell();
                break;
            case 2:
                stopWifi();
                break;
            case 3:
                stopGnss();
                break;
            case 4:
                stopBle();
                break;
            case 14:
                stopCell();
                stopWifi();
                stopGnss();
                stopBle();
                break;
            default:
                break;
        }
    }

    public final void stopBle() {
        if (bleManager == null) return;
        bleManager.close();
        // Scanning is stopped only when started is set, matching setBleManager, which starts
        // scanning under the same condition.
        if (started) bleManager.stopScanning();
    }

    public final void stopCell() {
        if (cellManager == null) return;
        ((CellManagerImpl) cellManager).stop();
    }

    public final void stopGnss() {
        if (gnssManager == null) return;
        ((GnssManagerImpl) gnssManager).stop();
        // Removes the GPS listener that setGnssManager registers under gnssAutoStart and nulls the
        // field, so a later setGnssManager can register a fresh one.
        if (gnssAutoStart) {
            GnssManagerImpl impl = (GnssManagerImpl) gnssManager;
            LocationListener locationListener = impl.locationListener;
            if (locationListener != null) {
                impl.locationManager.removeUpdates(locationListener);
                impl.locationListener = null;
            }
        }
    }

    public final void stopWifi() {
        if (wifiManager == null) return;
        ((WifiManagerImpl) wifiManager).stop();
    }

    public final void notifyWifiScans(Pair<Long, List<WifiScanResult>> scans) {
        if (scans == null) return;
        WifiFilter filter = wifiFilter;
        // Without a filter the scans are ignored. With one, the filter is reinitialised from the
        // list in second only.
        if (filter == null) return;
        ((WifiFilterImpl) filter).init(scans.second);
    }

    public PositioningController setWifiFilter(WifiFilter wifiFilter) {
        if (wifiFilter == null) throw new IllegalArgumentException("wifiFilter is null");
        this.wifiFilter = wifiFilter;
        WifiFilter filter = this.wifiFilter;
        if (filter == null) return this;
        // With a Wi-Fi manager the new filter is seeded from its last scans. Without one it is
        // cleared so that it starts empty.
        if (wifiManager != null) {
            notifyWifiScans(((WifiManagerImpl) wifiManager).getLastScans());
        } else {
            ((WifiFilterImpl) filter).clear();
        }
        return this;
    }

    public PositioningController setBleManager(BleManager bleManager, boolean autoStart) {
        // The old manager is stopped before the null check, so passing null still stops the
        // previous source before the exception.
        stopBle();
        if (bleManager == null) throw new IllegalArgumentException("bleManager is null");
        this.bleManager = bleManager;
        if (autoStart) {
            ResultCode result = ResultCode.InternalError;
            BleManager manager = this.bleManager;
            if (manager == null) return this;
            manager.start(bleListener);
            // Scanning starts here only if started is already set.
            if (started) this.bleManager.startScanning();
        }
        return this;
    }

    public PositioningController setCellManager(CellManager cellManager, boolean autoStart) {
        stopCell();
        if (cellManager == null) throw new IllegalArgumentException("cellManager is null");
        this.cellManager = cellManager;
        if (autoStart) {
            CellManager manager = this.cellManager;
            if (manager == null) return this;
            ((CellManagerImpl) manager).start(cellListener);
        }
        return this;
    }

    public PositioningController setGnssManager(GnssManager gnssManager, boolean autoStart) {
        stopGnss();
        if (gnssManager == null) throw new IllegalArgumentException("gnssManager is null");
        this.gnssManager = gnssManager;
        if (autoStart) {
            GnssManager manager = this.gnssManager;
            if (manager == null) return this;
            // 500 ms is passed to start as the GNSS manager's interval.
            final long interval = 500L;
            ((GnssManagerImpl) manager).start(gnssListener, interval);
            if (gnssAutoStart) {
                GnssManagerImpl impl = (GnssManagerImpl) this.gnssManager;
                // The direct GPS registration is skipped when GNSS is unsupported or a listener
                // already exists, so repeated calls do not register twice.
                if (!impl.isSupported()) {
                    ResultCode result = ResultCode.NotSupportedError;
                } else if (impl.locationListener != null) {
                    ResultCode result = ResultCode.Ok;
                } else {
                    impl.locationListener = new GnssManagerImpl.GpsListener(null);
                    try {
                        // Requests GPS fixes at most every 1000 ms with no minimum distance,
                        // delivered on the manager's looper thread. An exception from the request
                        // is caught and leaves the listener field set.
                        impl.locationManager.requestLocationUpdates("gps", 1000L, 0.0F, impl.locationListener, impl.looperThread.looper());
                        ResultCode result = ResultCode.Ok;
                    } catch (Exception e) {
                        ResultCode result = ResultCode.GeneralError;
                    }
                }
            }
        }
        return this;
    }

    public PositioningController setWifiManager(WifiManager wifiManager, boolean autoStart) {
        stopWifi();
        if (wifiManager == null) throw new IllegalArgumentException("wifiManager is null");
        this.wifiManager = wifiManager;
        if (autoStart) {
            WifiManager manager = this.wifiManager;
            if (manager == null) return this;
            // The filter is seeded with the last scans before the manager starts, so it already
            // holds earlier results when the first new scan arrives.
            notifyWifiScans(((WifiManagerImpl) manager).getLastScans());
            manager = this.wifiManager;
            ((WifiManagerImpl) manager).start(wifiListener);
        }
        return this;
    }
}
