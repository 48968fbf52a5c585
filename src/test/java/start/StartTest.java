package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.LicenseActivity;
import de.calrenix.poibase.gui.POIbaseMainActivity;

import com.here.android.mpa.common.MapEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A new install starts a new process: no permission dialog or licence screen pending from earlier tests. */
    @Before
    public void newProcess() {
        BaseActivity.permissionDialogShown = false;
        LicenseActivity.started = false;
    }

    @Test
    public void aNewInstallShowsTheLicenceFirstAndTheMapOnceItIsAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PoibaseApp);
        Start device = new Start();
        device.prepareDevice();
        Start.pointServerAtThisMachine();
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Launch goes through settle, which follows each screen opened meanwhile, so top() is the
        // screen the app has come to rest on.
        assertEquals(LicenseActivity.class, device.top().getClass());
        assertTrue(!AppSettings.isLicenseAccepted());

        // Click taps the view whose id name is license_accept and then settles, so the screen that
        // opens is on top before the asserts run.
        device.click("license_accept");

        assertTrue(AppSettings.isLicenseAccepted());
        assertEquals(POIbaseMainActivity.class, device.top().getClass());
        assertTrue(MapEngine.isInitialized());
    }

    @Test
    public void theMapModeButtonTurnsTheMapNorthUpAtTheDevicesFix() {
        Application app = RuntimeEnvironment.getApplication();
        // With the licence accepted up front, the launch below reaches the main map screen, which
        // the cast on its result relies on.
        AppSettings.setLicenseAccepted(app, true);
        Start device = new Start();
        device.prepareDevice();
        Start.pointServerAtThisMachine();
        POIbaseMainActivity map = (POIbaseMainActivity) device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Lets the map come up until the screen has stayed the same for two seconds, before the
        // first tap.
        device.await();

        // heading-up, then north-up: the marker turns by the heading of the device's fix
        device.click("mapmode_button");
        device.click("mapmode_button");

        assertEquals(1, map.mapController.mapMode);
        assertFalse(map.headingUp);
        // The @Before does not reset the stored licence flag, so the test turns it back off here.
        AppSettings.setLicenseAccepted(app, false);
    }
}
