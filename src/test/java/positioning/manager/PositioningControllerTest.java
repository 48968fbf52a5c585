/*
 * Feeds one Wi-Fi scan through a PositioningController wired to a started PositioningEngine on the
 * main looper. After the looper runs, it checks what the engine stored.
 */
package positioning.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import positioning.api.WifiScanResult;
import positioning.engine.PositioningEngine;
import positioning.wifi.WifiFilterImpl;
import positioning.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PositioningControllerTest {

    @Test
    public void filteredWifiScansAreQueuedToARunningEngine() {
        PositioningEngine engine = new PositioningEngine(Looper.getMainLooper());
        engine.start();
        PositioningController controller = new PositioningController(engine).setWifiFilter(new WifiFilterImpl());

        // The scan holds two readings of one access point, at -60 and -50, plus one of another.
        // The two stored entries and the first level of -50 show that the filter keeps a single
        // reading per access point: the later and stronger one.
        controller.wifiListener.onScanResults(new WifiManager.ScanData(1000L, Arrays.asList(
                new WifiScanResult("00:11:22:33:44:55", -60, 900L),
                new WifiScanResult("00:11:22:33:44:55", -50, 950L),
                new WifiScanResult("66:77:88:99:aa:bb", -70, 950L)), true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, engine.measurements);
        // The scan counts as one measurement, stamped with the scan's time of 1000 rather than any
        // reading's.
        assertEquals(1000L, engine.lastScanTimestamp);
        assertEquals(2, engine.lastWifiScan.length);
        assertEquals(-50, engine.lastWifiScan[0].level);
    }
}
