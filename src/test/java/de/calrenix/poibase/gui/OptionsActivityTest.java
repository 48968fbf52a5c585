/*
 * Walks the app's options screens on a device set up through Start, using device.launch to open
 * screens and device.top() to get the screen in front. Tests open the top list with a PAGE extra
 * or a detail page with an ITEM extra. They tap entries by OptionItem id rather than by row,
 * answer the resulting single-choice or confirm dialog, then read back the static AppSettings
 * fields and the default SharedPreferences. setUp grants overlay rights and accepts the license
 * before anything is launched. tearDown puts back the license flag, the map scheme and the
 * favourite cache, which are static and would otherwise carry into the next test.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.gui.cockpit.OptionsAdapter;
import app.poi.model.FavoriteCache;
import app.poi.model.UserData;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;

import campingplus.poibase.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowAlertDialog;

import start.Start;

/**
 * Options: the options list leads by item to the detail pages, whose dialogs save settings
 * through AppSettings; item 12 resets everything but the login.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Set up by prepareDevice before any screen is launched; every test opens its screens through
     * it.
     */
    private Start device;

    @Before
    public void setUp() {
        device = new Start();
        device.prepareDevice();
        // overlay rights granted, so no delayed overlay request outlives the test
        ShadowSettings.setCanDrawOverlays(true);
        // Accepted before any launch, since every test opens screens.
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        // Scheme 1 is the value the reset test expects after a reload, and the other tests start
        // from it.
        AppSettings.mapScheme = 1;
        // Cleared the same way the favourites test clears it after writing the table directly, so
        // no cached set from one test is seen by the next.
        FavoriteCache.favoriteIds = null;
    }

    /**
     * PAGE 0 is the full top list; the warning test shows that page 1 lacks item 12 and that item
     * 101 leads to page 0, which has it.
     */
    private Activity openOptions() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class);
        intent.putExtra("PAGE", 0);
        return device.launch(intent);
    }

    /**
     * ITEM selects the detail page; the ids that open pages from the top list, such as 9, are the
     * same ones used here.
     */
    private Activity openPage(int item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsDetailsActivity.class);
        intent.putExtra("ITEM", item);
        return device.launch(intent);
    }

    /** Taps the entry with this item id in the options list of the top screen. */
    static void tapItem(Activity activity, int itemId) {
        // Matching on the item id rather than the row keeps taps right when entries are hidden, as
        // 20402 disappears once its switch is turned off.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((OptionsAdapter.OptionItem) adapter.getItem(i)).id == itemId) {
                // The row index is passed both as position and as id.
                list.performItemClick(list, i, i);
                return;
            }
        }
        // A missing item fails at once and names both the id and the screen.
        throw new AssertionError("no item " + itemId + " on " + activity.getClass().getSimpleName());
    }

    /**
     * Same search as tapItem, but it only reports presence; it is used to check that entries are
     * shown or hidden.
     */
    static boolean hasItem(Activity activity, int itemId) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((OptionsAdapter.OptionItem) adapter.getItem(i)).id == itemId) {
                return true;
            }
        }
        return false;
    }

    /** Picks row "which" of the latest single-choice dialog and presses OK. */
    static void choose(int which) {
        // Takes the newest alert dialog, so it must be called right after the tap that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a choice dialog is shown", dialog);
        ListView rows = dialog.getListView();
        // The row click only marks the choice; pressing the positive button is what commits it.
        rows.performItemClick(rows, which, which);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK button posted before the caller reads the settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDisplayPageSavesTheChosenMapScheme() {
        // Stored as 1 first so that the choice below is a change.
        AppSettings.saveMapScheme(RuntimeEnvironment.getApplication(), 1);
        openOptions();

        tapItem(device.top(), 9);
        device.settle();
        assertEquals(OptionsDetailsActivity.class, device.top().getClass());
        // The intent extra is checked too, to show item 9 opened page 9 and not just some detail
        // page.
        assertEquals(9, device.top().getIntent().getIntExtra("ITEM", -1));

        tapItem(device.top(), 901);
        // Row 1 is stored as scheme 2, so here the row and the stored value differ by one; both
        // the static field and the key_map_scheme preference must show it.
        choose(1); // night

        assertEquals(2, AppSettings.mapScheme);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getInt("key_map_scheme", -1));
    }

    @Test
    public void theSpeedLimitChoiceSetsBothFlagsAndOffClearsThem() {
        openOptions();
        tapItem(device.top(), 2);
        device.settle();
        assertEquals(OptionsDetailsActivity.class, device.top().getClass());

        // The same item 201 dialog is opened twice: row 2 must set both speed-sign flags, and row
        // 0 must clear both.
        tapItem(device.top(), 201);
        choose(2); // always
        assertTrue(AppSettings.showSpeedSign.get());
        assertTrue(AppSettings.showSpeedSignAlways.get());

        tapItem(device.top(), 201);
        choose(0); // off
        assertFalse(AppSettings.showSpeedSign.get());
        assertFalse(AppSettings.showSpeedSignAlways.get());
    }

    @Test
    public void turningTheLimitAnnouncementsOffHidesTheirDetails() {
        openPage(204);
        // Entry 20402 exists while the announcements are on; after choosing row 1 and settling,
        // the page must have rebuilt its list without it.
        assertTrue(hasItem(device.top(), 20402));

        tapItem(device.top(), 20401);
        choose(1); // turn off
        device.settle();

        assertFalse(hasItem(device.top(), 20402));
    }

    @Test
    public void aRecreatedPageShowsOneOptionsList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsDetailsActivity.class).putExtra("ITEM", 9);
        // recreate() rebuilds the activity as a configuration change does, and restored fragments
        // come back with it, so a count of one shows the page does not add a second list over the
        // restored one.
        OptionsDetailsActivity page = Robolectric.buildActivity(OptionsDetailsActivity.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        int lists = 0;
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.gui.cockpit.OptionsFragment) {
                lists++;
            }
        }
        assertEquals(1, lists);
    }

    @Test
    public void eachChoiceReachesTheCodeThatActsOnIt() {
        // page, item, row chosen; then the flag that the code acting on the option reads
        int[][] taps = {{9, 903, 1}, {9, 913, 1}, {9, 915, 1}, {410, 404, 0}, {410, 405, 1}, {8, 801, 0}, {13, 1329, 1},
                {1323, 1328, 1}};
        // readers[i] belongs to taps[i], so both arrays must keep the same length and order; for
        // example, row 1 of item 913 on page 9 must set searchAutoZoomOff.
        AppSettings.FlagBit[] readers = {AppSettings.skipSmallAnimations, AppSettings.searchAutoZoomOff,
                AppSettings.useMiles, AppSettings.backgroundSound, AppSettings.agentSymbolOff,
                AppSettings.smartwatch, AppSettings.voiceDestinationOff, AppSettings.finalDetailOff};
        for (int i = 0; i < taps.length; i++) {
            // Each round launches its page again, so no round depends on the screen the last one
            // left.
            openPage(taps[i][0]);
            tapItem(device.top(), taps[i][1]);
            choose(taps[i][2]);
            assertTrue("option " + taps[i][1], readers[i].get());
        }
    }

    @Test
    public void theAcousticCountDialogChecksTheStoredCountAndOkAloneKeepsIt() {
        // Opens the warning page for item 101 directly, without going through the options list.
        device.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsWarningActivity.class).putExtra("ITEM", 101));
        tapItem(device.top(), 10102);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCheckedItemPosition()); // both warnings
        // OK is pressed without picking a row, so the pre-checked row 2 stands and must leave the
        // count at 3.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, AppSettings.acousticWarningCount);
    }

    @Test
    public void theTopPageLeadsToTheWarningSettingsWhichSaveTheVisualWarning() {
        // Page 1 has item 100 but not the reset item 12; tapping 101 must open page 0, which has
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class);
        intent.putExtra("PAGE", 1);
        device.launch(intent);
        assertTrue(hasItem(device.top(), 100));
        assertFalse(hasItem(device.top(), 12));

        tapItem(device.top(), 101);
        device.settle();
        assertEquals(OptionsActivity.class, device.top().getClass());
        assertEquals(0, device.top().getIntent().getIntExtra("PAGE", -1));
        assertTrue(hasItem(device.top(), 12));

        // Item 1 on page 0 opens the warning settings, where row 2 of item 102 turns on only the
        // mobile camera icon.
        tapItem(device.top(), 1);
        device.settle();
        assertEquals(SettingsWarningActivity.class, device.top().getClass());

        tapItem(device.top(), 102);
        choose(2); // mobile cameras only
        assertTrue(AppSettings.showMobileCamIcon.get());
        assertFalse(AppSettings.showStationaryCamIcon.get());
    }

    /** The text of the latest app message dialog. */
    private static String lastMessage() {
        // Idles first so that dialogs posted by the tap are shown.
        shadowOf(Looper.getMainLooper()).idle();
        String text = null;
        // The shown-dialog list also keeps older dialogs, so the loop keeps the text of the last
        // one that has an msg view and skips dialogs without it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView msg = dialog.findViewById(R.id.msg);
            text = msg != null ? msg.getText().toString() : text;
        }
        return text;
    }

    @Test
    public void favouritesImportedBeforeAndAfterAnExportEndInMessages() {
        // The favourite is written straight into the table, and the cache is cleared so the export
        // reads the new row.
        PoibaseApp.instance.getPoiDatabase().execSQL("INSERT INTO favorites(fav_id,poi_id) VALUES (0, 4711)");
        FavoriteCache.favoriteIds = null;
        openPage(9);

        tapItem(device.top(), 911);
        // Importing before any export must report that nothing was found.
        assertTrue(lastMessage(), lastMessage().startsWith(PoibaseApp.instance.getString(R.string.no_export_found)));
        tapItem(device.top(), 910);
        // The export must report one favourite; the trailing space stops a count such as 10 from
        // matching.
        assertTrue(lastMessage(), lastMessage().startsWith(PoibaseApp.instance.getString(R.string.export_success_exported) + " 1 "));
        // Deleting the rows means the second import has to bring the favourite back from the
        // export.
        PoibaseApp.instance.getPoiDatabase().execSQL("DELETE FROM favorites");
        tapItem(device.top(), 911);

        assertEquals(PoibaseApp.instance.getString(R.string.import_successful) + " 1 "
                + PoibaseApp.instance.getString(R.string.import_successful_imported), lastMessage());
        assertTrue(FavoriteCache.isFavorite(0, 4711));
    }

    @Test
    public void theResetQuestionShowsNoCheckBox() {
        openOptions();

        tapItem(device.top(), 12);

        // The reset question uses the dialog's own layout; its checkbox must be present but not
        // shown.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.checkbox).isShown());
    }

    @Test
    public void resetEverythingClearsTheSettingsButKeepsTheLogin() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        UserData login = new UserData();
        login.email = "driver@mail.example";
        login.password = "secret";
        // A stored login and a non-default scheme of 4 give the reset something to clear and
        // something to keep.
        AppSettings.saveLogin(app, login);
        AppSettings.saveMapScheme(app, 4);
        openOptions();

        tapItem(device.top(), 12);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("reset asks first", confirm);
        ((Button) confirm.getWindow().findViewById(R.id.button_yes)).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The reset finishes asynchronously, so this waits up to 30 seconds until the scheme key
        // is gone, the email key is back and the in-memory scheme is 1; each round idles the main
        // looper so posted work can run.
        long end = System.currentTimeMillis() + 30000;
        while ((prefs.contains("key_map_scheme") || !prefs.contains("key_settings_email") || AppSettings.mapScheme != 1)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(prefs.contains("key_map_scheme"));
        assertEquals("the reload brings the default back in memory", 1, AppSettings.mapScheme);
        UserData kept = AppSettings.loadLogin();
        assertNotNull(kept);
        assertEquals("driver@mail.example", kept.email);
        assertEquals("secret", kept.password);
    }
}
