/*
 * Tests SearchTaskFragment's SearchTask against a MockWebServer whose dispatcher records each POI
 * search post and answers with one POI, id 4711. Each test sets a fake session and runs
 * doInBackground on a worker thread. It then checks the multipart bodies sent and the resultIds
 * found. The offline tests insert rows into the local pois table and toggle the offline POI
 * setting to show when the search stays local. tearDown undoes the session, settings, favourites
 * and HTTP statics.
 */
package app.gui.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.destinations.FallbackPosition;
import app.poi.model.BaseUrlResolver;
import app.poi.model.FavoriteCache;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import com.here.android.mpa.common.GeoCoordinate;
import de.calrenix.poibase.app.PoibaseApp;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import start.PoiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the POI search task: what it asks the server, and where it searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTaskFragmentTest {

    private MockWebServer server;
    /**
     * Filled on the server's thread and read on the test thread, hence the synchronized add.
     */
    private final List<String> searchBodies = new ArrayList<>();
    /**
     * volatile because the dispatcher thread reads the value a test sets.
     */
    private volatile int searchStatus = 200;
    /**
     * Set only by the test that clears allowedValues, so tearDown can put the old choices back.
     */
    private ArrayList<Integer> lockedChoices;

    @Before
    public void setUp() throws Exception {
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other request gets 404, so only the search post is recorded and answered.
                if (!request.getPath().contains("ps/pois/post.json")) {
                    return new MockResponse().setResponseCode(404);
                }
                synchronized (searchBodies) {
                    searchBodies.add(request.getBody().readUtf8());
                }
                // The answer uses searchStatus as its code but keeps the same body, so even a 500
                // carries a POI list.
                return new MockResponse().setResponseCode(searchStatus).setBody("{\"list\":{\"total\":1,\"limit\":100,"
                        + "\"offset\":0,\"current_datetime\":\"2026-12-14 10:00:00\",\"pois\":[{\"id\":4711,"
                        + "\"name\":{\"de\":\"Apotheke am Markt\"},\"latitude\":52.521,\"longitude\":13.401,"
                        + "\"categories\":[{\"id\":12}]}]}}\n");
            }
        });
        // a session as the sync at start leaves it
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        // connectParams is cleared and a session name, id and state 2 are set, as the sync at
        // start leaves it.
        client.connectParams = null;
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
    }

    @After
    public void tearDown() throws Exception {
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        client.connectionState.set(0);
        client.sessionParamName = null;
        client.sessionId = null;
        // Also switches the offline POIs off again after the tests that turned them on.
        OnlineOfflineSettings.getInstance().setPoisEnabled(false, false);
        if (lockedChoices != null) {
            OnlineOfflineSettings.getInstance().allowedValues = lockedChoices;
        }
        PoibaseApp.instance.speedCamsToggle.manualState = null;
        AppSettings.proCacheFlags.clear();
        FavoriteCache.favoriteIds = null;
        server.shutdown();
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
    }

    /** Runs the search as the screen does, off the main thread, around Berlin with a 5 km radius. */
    private SearchTaskFragment search(String text, boolean nearby, boolean favouritesOnly) throws Exception {
        final SearchTaskFragment fragment = new SearchTaskFragment();
        // the place as the search screen holds it once the map engine runs
        final FallbackPosition place = new FallbackPosition(52.52, 13.40);
        // The coordinate is set as well as the constructor's latitude and longitude.
        place.coordinate = new GeoCoordinate(52.52, 13.40);
        fragment.callbacks = new SearchTaskFragment.SearchTaskCallbacks() {
            public void onStatusChanged(SearchTaskFragment.SearchStatus status) {
            }

            public void onResultsFound(List<Integer> resultsFound, GeoCoordinate searchLocation) {
            }

            public FallbackPosition getSearchLocation() {
                return place;
            }

            public int getMaxResults() {
                return 5000;
            }
        };
        fragment.query = text;
        fragment.nearbySearch = nearby;
        fragment.useFilter = favouritesOnly;
        fragment.resultIds = new ArrayList<>();
        // SearchTask is an inner class, so it is created on this fragment and reads the fields set
        // above.
        final SearchTaskFragment.SearchTask task = fragment.new SearchTask();
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    // doInBackground is called directly rather than through execute. Any throwable
                    // is kept and rethrown on the test thread, where it fails the test.
                    task.doInBackground();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        worker.start();
        // After 20 seconds the fragment is returned in whatever state the worker left it.
        worker.join(20000);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        return fragment;
    }

    @Test
    public void aNearbySearchAsksForEmergencyPharmaciesInABoxAroundThePlace() throws Exception {
        // An empty query with nearby set: no search text is sent, only the place.
        SearchTaskFragment done = search("", true, false);

        assertEquals(SearchTaskFragment.SearchStatus.SUCCESS, done.status);
        assertEquals(1, searchBodies.size());
        String body = searchBodies.get(0);
        // The multipart body sends the emergency pharmacy flag as "1". The place appears longitude
        // first ("13.4,52.52") next to a bbox field, and some part carries the value 100.
        assertTrue(body, body.contains("name=\"category_setting_flags[rel_pois_are_emergency_pharmacies]\"\r\n"
                + "Content-Length: 1\r\n\r\n1"));
        assertFalse(body, body.contains("search[value]"));
        assertTrue(body, body.contains("13.4,52.52"));
        assertTrue(body, body.contains("name=\"bbox\""));
        assertTrue(body, body.contains("\r\n\r\n100\r\n"));
        assertEquals(List.of(4711), done.resultIds);
    }

    @Test
    public void aFavouritesOnlySearchSendsTheFavouriteIds() throws Exception {
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        for (int id : new int[] {3, 8}) {
            ContentValues row = new ContentValues();
            // Two favourite rows for POIs 3 and 8. Either order is accepted, as the test does not
            // fix it. "3,8" is three bytes, hence Content-Length 3.
            row.put("fav_id", 0);
            row.put("poi_id", id);
            db.insert("favorites", null, row);
        }

        search("Apotheke", false, true);

        String body = searchBodies.get(0);
        assertTrue(body, body.contains("name=\"poiid\"\r\nContent-Length: 3\r\n\r\n3,8")
                || body.contains("name=\"poiid\"\r\nContent-Length: 3\r\n\r\n8,3"));
    }

    @Test
    public void withoutAPurchaseOfflinePoisStayLockedAndTheSearchAsksTheServer() throws Exception {
        // Without a purchase the setting does not take effect, so the server is still asked and
        // the local rows are ignored.
        OnlineOfflineSettings.getInstance().setPoisEnabled(true, false);
        assertFalse(OnlineOfflineSettings.getInstance().isPoisEnabled());
        storeLocalPois();

        SearchTaskFragment done = search("Apotheke", false, false);

        assertEquals(1, searchBodies.size());
        assertEquals(List.of(4711), done.resultIds);
    }

    @Test
    public void withOfflineAccessAndOfflinePoisOnTheSearchReadsTheLocalDatabase() throws Exception {
        // with offline access the setting is made without locked choices
        lockedChoices = OnlineOfflineSettings.getInstance().allowedValues;
        // With allowedValues cleared and the speed cam toggle forced on, the setting can switch
        // offline POIs on.
        OnlineOfflineSettings.getInstance().allowedValues = null;
        PoibaseApp.instance.speedCamsToggle.manualState = true;
        OnlineOfflineSettings.getInstance().setPoisEnabled(true, false);
        storeLocalPois();

        // The lowercase "apotheke" finds "Apotheke Süd" (501) and not 502, with no request to the
        // server.
        SearchTaskFragment done = search("apotheke", false, false);

        assertEquals(0, searchBodies.size());
        assertEquals(List.of(501), done.resultIds);
    }

    @Test
    public void aServerFailureEndsTheSearchWithNoResults() throws Exception {
        // A 500 still leaves status SUCCESS, but the POI in the body is not taken: resultIds stays
        // empty.
        searchStatus = 500;

        SearchTaskFragment done = search("Apotheke", false, false);

        assertEquals(1, searchBodies.size());
        assertEquals(SearchTaskFragment.SearchStatus.SUCCESS, done.status);
        assertTrue(done.resultIds.isEmpty());
    }

    /** Two POIs in the offline table near the search place: one pharmacy and one petrol station. */
    private static void storeLocalPois() {
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        Object[][] pois = {{501, "Apotheke Süd"}, {502, "Tankstelle Nord"}};
        for (Object[] poi : pois) {
            ContentValues row = new ContentValues();
            row.put("id", (Integer) poi[0]);
            // Integers that hold the coordinates 52.521 and 13.401 to seven decimals, the same
            // place as the server POI. The category "#12#" matches that POI's category 12.
            row.put("lat", 525210000);
            row.put("lon", 134010000);
            row.put("tile", "1202033");
            row.put("category", "#12#");
            row.put("txt_name", (String) poi[1]);
            db.insert("pois", null, row);
        }
    }
}
