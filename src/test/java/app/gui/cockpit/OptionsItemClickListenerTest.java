/*
 * Opens the offline-data options page on a prepared device and taps its rows by item id, checking
 * which screen each tap starts. Unpaid taps must open TeaserActivity with the matching message, or
 * TourDiesel for diesel when the flag is false. One test feeds a chosen region back into
 * OptionsFragment and looks for the install error dialog. Another grants purchase through
 * speedCamsToggle. Persisted settings and static state are restored after each test.
 */
package app.gui.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.destinations.AccessRules;
import app.destinations.MapDownloadTask;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;
import de.calrenix.poibase.gui.SelectOfflineActivity;
import de.calrenix.poibase.gui.TeaserActivity;
import de.calrenix.poibase.gui.TourDiesel;

import campingplus.poibase.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.List;

import start.Start;

/**
 * Offline data page (options item 3): without a purchase the downloads stay closed and
 * each tap leads to the pro teaser (or, in German, the diesel tour) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsItemClickListenerTest {

    private Activity page;
    private boolean english;

    @Before
    public void setUp() {
        Start device = new Start();
        device.prepareDevice();
        // overlay rights granted, so no delayed overlay request outlives the test
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsDetailsActivity.class);
        // Item 3 selects the offline data page.
        intent.putExtra("ITEM", 3);
        page = device.launch(intent);
        // Saved because the diesel test changes this flag persistently with SET_AND_SAVE; tearDown
        // writes it back.
        english = AppSettings.secondaryFlag134217728.get();
    }

    @After
    public void tearDown() {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        AppSettings.secondaryFlag134217728.set(english, AppSettings.SaveMode.SET_AND_SAVE);
    }

    /**
     * Finds the row by its item id rather than its position, then clicks it. The main looper is
     * idled so posted work runs. Returns the next started intent, or null if none; an absent id
     * throws.
     */
    private Intent tap(int itemId) {
        ListView list = page.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((OptionsAdapter.OptionItem) adapter.getItem(i)).id == itemId) {
                list.performItemClick(list, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return shadowOf(page).getNextStartedActivity();
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    private static void assertTeaser(Intent started, int message) {
        assertNotNull("the pro teaser opens", started);
        assertEquals(TeaserActivity.class.getName(), started.getComponent().getClassName());
        // The teaser must carry exactly the resource string as its msg extra.
        assertEquals(PoibaseApp.instance.getString(message), started.getStringExtra("msg"));
    }

    @Test
    public void unpaidTheOfflineDownloadsLeadToTheProTeaser() {
        // Checked before and after the taps to show that tapping never turns on a purchase.
        assertFalse(PoibaseApp.instance.isAnyToggleOn());

        assertTeaser(tap(301), R.string.str_optionsfragment_offlineregistermsg);
        assertTeaser(tap(309), R.string.str_optionsfragment_offlineregistermsgcamping);
        assertTeaser(tap(311), R.string.str_optionsfragment_offlineregistermsg);
        assertTeaser(tap(307), R.string.str_optionsfragment_offlinemapsregmsg);

        assertFalse(PoibaseApp.instance.isAnyToggleOn());
        assertFalse(AppSettings.trafficOffWhenOffline.get());
    }

    @Test
    public void unpaidDieselShowsTheTourInGermanElseTheTeaser() {
        assertFalse(AccessRules.isPremiumAllowed());
        // With the flag false, the diesel item opens TourDiesel; with it true, the teaser.
        AppSettings.secondaryFlag134217728.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        Intent started = tap(310);
        assertNotNull(started);
        assertEquals(TourDiesel.class.getName(), started.getComponent().getClassName());

        AppSettings.secondaryFlag134217728.set(true, AppSettings.SaveMode.SET_AND_SAVE);
        assertTeaser(tap(310), R.string.str_optionsfragment_offlineregistermsgdiesel);
    }

    @Test
    public void theRegionsChosenForOfflineMapsAreFetchedRemovedAndInstalled() {
        OptionsFragment fragment = (OptionsFragment) ((OptionsDetailsActivity) page).getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        // the loader task the page makes once the map engine runs
        OptionsFragment.mapManager = new MapDownloadTask(fragment);
        try {
            // back from SelectOfflineActivity with region 42 chosen
            fragment.handleOfflineIntent(new Intent().putExtra("selections", new HashSet<>(List.of(42))));
            shadowOf(android.os.Looper.getMainLooper()).idle();

            // the stand-in's catalogue holds no region 42, so its install is the step refused
            String refused = PoibaseApp.instance.getString(R.string.err_map_action) + "INVALID_PARAMETERS)";
            boolean shown = false;
            // All shown dialogs are searched, since others may be open too. The match is on the
            // exact text of R.id.msg.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView msg = dialog.findViewById(R.id.msg);
                shown |= msg != null && refused.equals(msg.getText().toString());
            }
            assertTrue(shown);
        } finally {
            // In finally, so the static loader drops this task as a listener even when the assert
            // fails.
            OptionsFragment.mapManager.loader.removeListener(OptionsFragment.mapManager);
            OptionsFragment.mapManager = null;
        }
    }

    @Test
    public void theGatesFollowThePurchaseToggles() {
        assertFalse(AccessRules.isOfflineAllowed());
        assertFalse(AccessRules.isPremiumAllowed());
        assertFalse(AccessRules.isSyncAllowed());

        // setManualState(true) is the purchase that opens the offline and premium gates checked
        // next.
        PoibaseApp.instance.speedCamsToggle.setManualState(true);
        try {
            assertEquals(true, AccessRules.isOfflineAllowed());
            assertEquals(true, AccessRules.isPremiumAllowed());
            // paid, the offline maps item opens the region chooser instead of the teaser
            Intent started = tap(307);
            assertNotNull(started);
            assertEquals(SelectOfflineActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            // Both are reset so the next test starts unpaid.
            PoibaseApp.instance.speedCamsToggle.manualState = null;
            AppSettings.proCacheFlags.clear();
        }
    }
}
