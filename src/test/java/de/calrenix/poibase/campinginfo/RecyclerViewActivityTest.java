/*
 * Checks the camping filter list RecyclerViewActivity and how the map opens it. setUp saves the
 * network mode and the map and tile statics that the speed-cam option changes, empties the shared
 * camping filters, prepares the device and accepts the license; tearDown puts all of this back.
 * One test drives the whole flow from the map's filter button, through the list and back to the
 * map's category filter, and steps the activity lifecycle by hand. The others build the list
 * directly for a place type and count its filter groups.
 */
package de.calrenix.poibase.campinginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camping.CampingFilters;
import app.camping.FilterGroupAdapter;
import app.destinations.AppUtils;
import app.gui.cockpit.MapController;
import app.marker.PoiTileLoader;
import app.poi.model.LoginServer;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import campingplus.poibase.de.R;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import poi.filter.CategoryFilter;
import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/** The camping filter list, opened from the map's filter button where camping mode allows it. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewActivityTest {

    private LoginServer server;
    private Start device;
    private int savedNetworkMode;
    /**
     * Holds zoomThreshold, tileZoom and maxObjects, in that order, for tearDown to restore.
     */
    private final int[] savedMapStatics = new int[3];

    @Before
    public void setUp() throws Exception {
        // the speed-cam mode of option 906 restarts the process; here the state it changes is kept and restored
        savedNetworkMode = OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value;
        savedMapStatics[0] = MapController.zoomThreshold;
        savedMapStatics[1] = MapController.tileZoom;
        savedMapStatics[2] = PoiTileLoader.maxObjects;
        // CampingFilters is a shared singleton, so its filters and list type are reset before and
        // after each test.
        CampingFilters.INSTANCE.filters.clear();
        CampingFilters.state.setListType(CampingFilters.PlaceType.NOTHING);
        device = new Start();
        device.prepareDevice();
        server = new LoginServer();
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() throws Exception {
        AppSettings.primaryFlag1073741824.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value = savedNetworkMode;
        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.save();
        MapController.zoomThreshold = savedMapStatics[0];
        MapController.tileZoom = savedMapStatics[1];
        PoiTileLoader.maxObjects = savedMapStatics[2];
        CampingFilters.INSTANCE.filters.clear();
        CampingFilters.state.setListType(CampingFilters.PlaceType.NOTHING);
        server.stop();
    }

    @Test
    public void unpaidTheFilterButtonOpensNeitherTheFilterDialogNorTheCampingList() {
        // The precondition of this test: in the plain build with nothing bought, neither camping
        // nor pro is allowed.
        assertFalse(AppUtils.isCampingOrProAllowed());
        Activity map = device.launch(new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));

        map.findViewById(R.id.btn_newpoi).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passes if no dialog was shown or if the latest one has a title other than the filter
        // title.
        assertTrue(shown == null || !map.getString(R.string.filter).equals(shadowOf(shown).getTitle().toString()));
        Intent next = shadowOf(map).getNextStartedActivity();
        // Likewise, either nothing was started or what was started is not the camping list.
        assertTrue(next == null || !RecyclerViewActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void inSpeedCamModeTheCampingListSetsTheMinimumCategoryOfTheMap() {
        // option 906 "speed camera mode", second row, as OptionsFragment stores it (no purchase)
        AppSettings.primaryFlag1073741824.set(true, AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.secondaryFlag16777216.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.primaryFlag16384.set(true, AppSettings.SaveMode.SET_AND_SAVE);
        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value = 0;
        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.save();
        Activity map = device.launch(new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));

        map.findViewById(R.id.btn_newpoi).performClick();
        AlertDialog filterDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second row of the filter dialog; the negative button then closes it and the
        // map starts the list.
        filterDialog.getListView().performItemClick(null, 1, 1);
        filterDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(map).peekNextStartedActivityForResult();
        // The map waits for the list's result under request code 236 and tells the list which
        // place type to show.
        assertEquals(236, opened.requestCode);
        assertEquals(CampingFilters.PlaceType.Campingplaetze.ordinal(), opened.intent.getIntExtra("campingInfoSearch", -1));
        device.settle();

        RecyclerViewActivity list = (RecyclerViewActivity) device.top();
        FilterGroupAdapter groups = (FilterGroupAdapter) ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
        // For Campingplaetze the list has six groups, and the first, common, holds the minimum
        // category row.
        assertEquals(6, groups.getItemCount());
        assertEquals(list.getString(R.string.common), groups.items.get(0).name);
        CheckBox minimumCategory = checkBoxOf(groups.items.get(0).target, list.getString(R.string.minimum_category));
        assertNotNull(minimumCategory);
        minimumCategory.performClick();
        // back to the map: as Android does, the result comes between its start and its resume
        list.onBackPressed();
        // Steps the lifecycle by hand: the list is destroyed, the map restarts, receives the
        // cancelled result and only then resumes, so any handling of the result on resume sees the
        // new filter.
        device.stack.pop().pause().stop().destroy();
        device.stack.peek().restart();
        shadowOf(map).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        device.stack.peek().resume();

        // minimum category 1 star: the camping places rated one to five stars are shown, the unrated ones not
        CategoryFilter shown = PoibaseApp.instance.getPoiUpdater().categoryFilter;
        assertTrue(shown.isSelected(116626));
        assertTrue(shown.isSelected(116630));
        assertFalse(shown.isSelected(116631));
    }

    @Test
    public void eachPlaceTypeListsItsOwnFilterGroups() {
        assertEquals(4, groupsFor(CampingFilters.PlaceType.Stellplaetze).getItemCount());
        // Cleared between the two lists, so the market list is built from an empty filter set.
        CampingFilters.INSTANCE.filters.clear();
        FilterGroupAdapter market = groupsFor(CampingFilters.PlaceType.CaravanMarkt);
        assertEquals(2, market.getItemCount());
        assertNotNull(checkBoxOf(market.items.get(0).target, RuntimeEnvironment.getApplication().getString(R.string.gascheck)));
    }

    @Test
    public void aSecondPlaceTypeListsItsOwnFiltersToo() {
        // Here the filters of the first list are left in place, so the market list must still show
        // its own first group with the gas check row.
        groupsFor(CampingFilters.PlaceType.Stellplaetze);
        FilterGroupAdapter market = groupsFor(CampingFilters.PlaceType.CaravanMarkt);
        assertNotNull(checkBoxOf(market.items.get(0).target, RuntimeEnvironment.getApplication().getString(R.string.gascheck)));
    }

    private static FilterGroupAdapter groupsFor(CampingFilters.PlaceType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecyclerViewActivity.class).putExtra("campingInfoSearch", type.ordinal());
        // setup() takes the list through create, start and resume, so its adapter is filled before
        // it is returned.
        RecyclerViewActivity list = Robolectric.buildActivity(RecyclerViewActivity.class, intent).setup().get();
        return (FilterGroupAdapter) ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The check box of the filter row with this label. */
    private static CheckBox checkBoxOf(View view, String label) {
        // A depth-first search for a TextView with the row text id whose text equals the label
        // exactly; the check box is then taken from that text's parent, so it must be a sibling.
        if (view instanceof TextView && view.getId() == R.id.checkbox_txt && label.equals(((TextView) view).getText().toString())) {
            return (CheckBox) ((View) view.getParent()).findViewById(R.id.checkbox_select);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = checkBoxOf(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no row in the tree has this label, which the callers turn into an assertion
        // failure.
        return null;
    }
}
