/*
 * Drives the search screen through the Start device helper against a MockWebServer. Its dispatcher
 * answers only the POI post.json search, with one fixed POI, and returns 404 for every other path.
 * Setup marks the licence as accepted and fakes a connected session with sid s1 on the shared
 * PoiServerClient. tearDown resets each static field that setup or the screen touched, so tests
 * stay independent. The tests cover a name search that ends on the result screen, the zoom step
 * between two radius choices, the category choice screen's cancel path, and a camping
 * minimum-category filter that narrows the selected categories.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.camping.CampingFilters;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import campingplus.poibase.de.R;
import de.calrenix.poibase.app.PoibaseApp;
import okhttp3.mockwebserver.Dispatcher;
import poi.filter.CategoryFilter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import start.PoiServer;
import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Searching POIs by name through the search screen and the POI server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private MockWebServer server;
    /**
     * Appended under its own lock, because dispatch runs on the mock server's threads, not the
     * test thread.
     */
    private final List<RecordedRequest> searches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // contains rather than equals, since the path also carries the session query
                // parameter.
                if (request.getPath().contains("ps/pois/post.json")) {
                    synchronized (searches) {
                        searches.add(request);
                    }
                    return new MockResponse().setBody("{\"list\":{\"total\":1,\"limit\":100,\"offset\":0,"
                            + "\"current_datetime\":\"2026-12-14 10:00:00\",\"pois\":[{\"id\":4711,"
                            + "\"name\":{\"de\":\"Tankstelle Mitte\",\"en\":\"Tankstelle Mitte\"},"
                            + "\"latitude\":52.521,\"longitude\":13.401,\"categories\":[{\"id\":12}]}]}}\n");
                }
                // Any other path gets 404, so only the search request can succeed.
                return new MockResponse().setResponseCode(404);
            }
        });
        // a session as the sync at start leaves it
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        // The session fields are set directly instead of logging in: no connect parameters, sid s1
        // (which the search URL must carry) and connection state 2.
        client.connectParams = null;
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
    }

    @After
    public void tearDown() throws Exception {
        // Each reset below undoes a value that setup or the screen left in a static field.
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        // the overlay-permission prompt the screen opened stays unanswered
        BaseActivity.permissionDialogShown = false;
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        client.connectionState.set(0);
        client.sessionParamName = null;
        client.sessionId = null;
        SearchResultActivity.started = false;
        CampingFilters.state.setListType(CampingFilters.PlaceType.NOTHING);
        SearchActivity.lastPosition = null;
        server.shutdown();
        // Both are reset to null, so the next test's setup starts from an unset base URL and
        // client.
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
    }

    @Test
    public void aNameSearchAsksTheServerAndListsTheFoundPoi() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        // launch returns the screen it started, and that screen must be the search screen itself.
        Activity search = device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        assertEquals(SearchActivity.class, search.getClass());

        // the plain online build shows Search in the bottom bar (hidden only with pro or a licence)
        assertEquals(View.VISIBLE, search.findViewById(R.id.buttonSearch).getVisibility());
        ((EditText) search.findViewById(R.id.editPoiName)).setText("Tankstelle");
        // The button is addressed by its name, through the helper.
        device.click("btnSearch");
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 milliseconds, up to 15 seconds, until another screen is on top. The
        // device is settled on each turn so the search's results get delivered.
        while (device.top() == search && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            device.settle();
        }

        assertEquals(SearchResultActivity.class, device.top().getClass());
        // Exactly one search request is expected, so a repeated or retried search would fail here.
        assertEquals(1, searches.size());
        RecordedRequest sent = searches.get(0);
        // The sid s1 set in setup has to appear as the query of the search URL.
        assertTrue(sent.getPath(), sent.getPath().endsWith("ps/pois/post.json?sid=s1"));
        String body = sent.getBody().readUtf8();
        // The name is sent form-encoded in the body, together with a distance sorting field.
        assertTrue(body, body.contains("%27%2BTankstelle%27"));
        assertTrue(body, body.contains("sorting[distanceto]"));
        TextView firstHit = device.top().findViewById(R.id.label);
        // The first row shows the name of the single POI the dispatcher returned.
        assertEquals("Tankstelle Mitte", firstHit.getText().toString());
    }

    @Test
    public void aRadiusOf500mZoomsToTwiceTheSpanOf1km() {
        Start device = new Start();
        device.prepareDevice();
        SearchActivity search = (SearchActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));

        // The helper clicks the radius control at value 25, which the label shows as 500m, and at
        // value 50, which it shows as 1.0km.
        device.click("radius_selection=25");
        assertEquals("500m", ((TextView) search.findViewById(R.id.radius_selection_txt)).getText().toString());
        double zoom500m = search.getMap().getZoomLevel();
        device.click("radius_selection=50");
        assertEquals("1.0km", ((TextView) search.findViewById(R.id.radius_selection_txt)).getText().toString());
        // Doubling the radius doubles the span and lowers the zoom by one level, so the 500m zoom
        // is 1 above the 1 km zoom, within 0.01.
        assertEquals(1.0, zoom500m - search.getMap().getZoomLevel(), 0.01);
    }

    @Test
    public void theCategoryToggleOpensTheCategoryChoiceWhoseCancelLeadsBack() {
        Start device = new Start();
        device.prepareDevice();
        Activity search = device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));

        search.findViewById(R.id.select_categories).performClick();
        // The toggle starts the choice screen, which shows up as the next started intent on the
        // search activity.
        Intent choice = shadowOf(search).getNextStartedActivity();
        assertEquals(SelectOvActivity.class.getName(), choice.getComponent().getClassName());
        // opened for a result, as Android does: the screen knows its caller
        ActivityController<SelectOvActivity> screen = Robolectric.buildActivity(SelectOvActivity.class, choice);
        // Set before setup, so the screen already sees its caller while it is created and does not
        // finish.
        shadowOf(screen.get()).setCallingActivity(search.getComponentName());
        screen.setup();
        assertFalse(screen.get().isFinishing());
        screen.get().findViewById(R.id.btnCancel).performClick();
        // Cancel starts the search screen again, rather than only finishing.
        Intent back = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void aCampingSearchWithAMinimumCategoryKeepsOnlyThoseRatings() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        SearchActivity search = (SearchActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // back from the camping filter list: camping sites of three stars or more
        CampingFilters.state.setListType(CampingFilters.PlaceType.Campingplaetze);
        // An int filter named Mindestkategorie, created with 3, 1, 5 and the text "3", which
        // stands for three stars or more as the comment above says.
        CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilter(CampingFilters.filter_categories.AlLGEMEINES,
                "Mindestkategorie", "Mindestkategorie", true, 3, 1, 5, CampingFilters.FilterType.filter_int, "3"));
        // Request code 207 with RESULT_OK and no data intent is how the form learns that the
        // camping filter list has returned.
        search.searchFormFragment.onActivityResult(207, Activity.RESULT_OK, null);

        // run is called directly on the test thread, so it ends before the selections are read.
        new SearchThread(search).run();

        CategoryFilter sent = search.searchFormFragment.getSelections();
        assertTrue(sent.isSelected(116628)); // three stars
        assertFalse(sent.isSelected(116627)); // two stars
        // the search it started ends within this test
        search.searchTaskFragment.currentTask.get(30, TimeUnit.SECONDS);
        // Idling delivers whatever the finished search posted to the main thread before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
