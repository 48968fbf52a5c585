/*
 * Drives the app under Robolectric against a server on this machine. Each test starts with the
 * licence accepted and the group cache cleared, launches the app, then clicks through screens by
 * id or visible text via Start. It then checks what the screens list and what the map's category
 * filter holds. Setup and teardown reset static state so every test begins as a fresh start. Start
 * keeps the activity stack, and await is called after each step that opens a screen, before that
 * screen is read.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.poi.model.OfflinePois;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.SelectOvActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app from the start on the data of the POI server stand-in (stubs/poiserver/data.json). */
@RunWith(RobolectricTestRunner.class)
public class StandInDataTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Start device = new Start();

    @Before
    public void startTheApp() {
        AppSettings.setLicenseAccepted(app, true);
        // The field is static, so it is cleared before launch to make the groups come from the
        // server rather than from an earlier test.
        PoiServerClient.cachedGroups = null;
        device.prepareDevice();
        // Runs after prepareDevice and before launch, so the app's first requests already go to
        // this machine.
        Start.pointServerAtThisMachine();
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        device.await();
    }

    @After
    public void tearDown() {
        PoiServerClient.cachedGroups = null;
        AppSettings.setLicenseAccepted(app, false);
        // the next start, as a new process, checks and imports the highway database again
        POIbaseMainActivity.updaterStarted = false;
        AppSettings.highwayPoisTimestamp = 0;
    }

    /**
     * Gives the item names of a category screen in list order, so a whole list is compared in one
     * assertEquals.
     */
    private static List<String> names(SelectOvActivity screen) {
        List<String> names = new ArrayList<>();
        for (SelectOvActivity.CategoryItem item : screen.items) {
            names.add(item.name);
        }
        return names;
    }

    /**
     * The app reads group ids as numbers: the map's category screen lists the groups, a group its
     * categories, and the category chosen comes back to the same map screen, whose filter selects it.
     */
    @Test
    public void aCategoryChosenOnTheMapsCategoryScreenComesBackToTheMap() {
        Activity map = device.launch(new Intent(app, POIbaseMainActivity.class));
        device.await();
        device.click("select_categories");
        device.await();
        assertEquals(Arrays.asList("Speed cameras", "Petrol stations", "Pharmacies", "Camping"), names((SelectOvActivity) device.top()));

        device.click("Speed cameras");
        device.await();
        assertEquals(Arrays.asList("Fixed speed cameras 30 km/h", "Fixed speed cameras 50 km/h", "Mobile speed cameras"),
                names((SelectOvActivity) device.top()));
        device.click("Fixed speed cameras 50 km/h");
        device.click("btnApply");
        device.await();

        // Apply must return to the very map instance launched first, with both category screens
        // closed, leaving one activity on the stack.
        assertSame(map, device.top());
        assertEquals(1, device.stack.size());
        // 120001 is the numeric id of the chosen category in the server's data.
        assertTrue(PoibaseApp.instance.getPoiUpdater().categoryFilter.isSelected(120001));
    }

    /** A reset on the category screen unchecks the chosen category, so Apply asks about an empty choice. */
    @Test
    public void aResetChoiceIsNotAppliedAgain() {
        device.launch(new Intent(app, POIbaseMainActivity.class));
        device.await();
        device.click("select_categories");
        device.await();
        device.click("Speed cameras");
        device.await();
        device.click("Fixed speed cameras 50 km/h");
        // The reset asks for confirmation, answered by button_yes before Apply is pressed.
        device.click("btnResetSelection");
        device.click("button_yes");
        device.click("btnApply");

        // With nothing chosen, Apply leaves the category screen on top instead of returning to the
        // map.
        assertTrue(device.top() instanceof SelectOvActivity);
        assertFalse(PoibaseApp.instance.getPoiUpdater().categoryFilter.isSelected(120001));
    }

    /** The highway database downloaded at start holds the POIs of the categories 167867 and 167896: the three petrol stations. */
    @Test
    public void theHighwayDatabaseImportsThePoisOfTheHighwayCategories() {
        // Polls at most ten times and stops as soon as highway data is present; if it never
        // arrives, the count check below fails.
        for (int i = 0; i < 10 && !OfflinePois.hasData(OfflinePois.DownloadMode.HIGHWAY_POIS); i++) {
            device.await();
        }
        assertEquals(3, OfflinePois.countPois().normal);
    }
}
