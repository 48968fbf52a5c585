/*
 * Launches the main activity with a view intent that carries a geo: URI, then checks that its map
 * ends up centred on that URI's coordinates. Before the launch it prepares the device, accepts the
 * licence and points the server address at the test machine. It then polls the map centre until
 * the latitude matches or five seconds pass.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.settings.AppSettings;
import start.Start;

import com.here.android.mpa.common.GeoCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A geo: link opens the map centred on the linked point. */
@RunWith(RobolectricTestRunner.class)
public class GeoIntentTest {

    @Test
    public void aGeoLinkCentresTheMapOnItsPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start device = new Start();
        device.prepareDevice();
        AppSettings.setLicenseAccepted(app, true);
        Start.pointServerAtThisMachine();
        POIbaseMainActivity activity = (POIbaseMainActivity) device.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.137,11.575"), app, POIbaseMainActivity.class));

        // the map is centred on the device (Berlin) in the background first, then on the link
        GeoCoordinate centre = null;
        // Each round drains the main looper so that posted map work runs, then sleeps 20 ms. The
        // check is on latitude alone because the earlier device centre differs from the link in
        // latitude. If the map never appears, centre stays null and the assertions below fail with
        // a NullPointerException rather than a mismatch.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            centre = activity.map == null ? null : activity.map.getCenter();
            if (centre != null && Math.abs(centre.getLatitude() - 48.137) < 1e-4) {
                break;
            }
        }
        assertEquals(48.137, centre.getLatitude(), 1e-4);
        assertEquals(11.575, centre.getLongitude(), 1e-4);
    }
}
