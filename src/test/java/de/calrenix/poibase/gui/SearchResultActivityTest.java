/*
 * Checks the search result screen when it is started again after the user has moved on to the
 * search screen. It has to come up within five seconds even while a report latch is pending. A
 * position listener added after the return must still hear one position from a simulated drive.
 * After each test the licence flag, the started flag and the route latch are reset.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.settings.AppSettings;
import start.Start;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The search result screen while it comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @After
    public void tearDown() {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        SearchResultActivity.started = false;
        SearchResultActivity.routeLatch = null;
    }

    /**
     * One intent is reused for the first launch and the return to the results.
     */
    private final Intent results = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class);

    /** The user has the results open, then goes to the search screen. */
    private Start resultsThenSearchScreen() {
        // The licence is accepted before the device is prepared.
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        Start device = new Start();
        device.prepareDevice();
        device.launch(results);
        device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        return device;
    }

    @Test
    public void returningToTheResultsWhileAReportIsSentDoesNotBlockTheScreen() {
        Start device = resultsThenSearchScreen();
        // a report confirmed meanwhile is still being sent
        SearchResultActivity.resetLatch();

        // Timing starts just before the launch, so only the return to the results is measured.
        long start = System.currentTimeMillis();
        device.launch(results);
        assertTrue(device.top() instanceof SearchResultActivity);
        // Five seconds is the bound for "not blocked": the screen must be on top well before that.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void theDevicePositionStillComesInAfterTheUserReturnsToTheResults() {
        Start device = resultsThenSearchScreen();
        device.launch(results);
        final List<GeoPosition> heard = new ArrayList<>();
        PositioningManager.OnPositionChangedListener listener = new PositioningManager.OnPositionChangedListener() {
            @Override
            public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean isMapMatched) {
                heard.add(position);
            }

            @Override
            public void onPositionFixChanged(PositioningManager.LocationMethod method, PositioningManager.LocationStatus status) {
            }
        };
        // Only a weak reference is handed over. The local variable keeps the listener reachable
        // until the assertions have run.
        PositioningManager.getInstance().addListener(new WeakReference<>(listener));

        device.drive(52.521, 13.40, 30);
        device.settle();

        // One drive and one settle should give exactly one position update, with the latitude
        // given to the drive.
        assertEquals(1, heard.size());
        assertEquals(52.521, heard.get(0).getCoordinate().getLatitude(), 1e-9);
    }
}
