/*
 * Checks the offline download of POIs: OfflinePois.loadOfflineData pages them from a mock server
 * into the pois table. setUp points the shared server client at a MockWebServer whose dispatcher
 * serves pages from poiPages and records each posted form in bodies. Each test queues its pages,
 * runs the download on a worker thread, then reads the table, the recorded forms and the
 * timestamps in AppSettings. The tests depend on setUp emptying the pois table first and on
 * tearDown resetting the static client, URL and timestamp state afterwards.
 */
package app.poi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.destinations.AppUtils;

import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import poi.filter.CategoryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.PoiServer;

/**
 * Offline data: the POIs of the chosen categories are paged from ps/pois/post.json into the
 * pois table of PoiBaseDB; a page that fails rolls the whole download back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePoisTest {

    private MockWebServer server;
    /**
     * Responses for ps/pois/post.json, served first in first out; once the list is empty every
     * further page request gets a 500.
     */
    private final List<String> poiPages = new ArrayList<>();
    /**
     * The raw multipart body of every POI page request, in arrival order, so a test can count the
     * pages and read their form fields.
     */
    private final List<String> bodies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PoibaseApp.instance.initializeApp(null, false);
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/ps/pois/post.json")) {
                    // Dispatches run on the server's threads, so queue access and body recording
                    // are serialised on bodies; the record is taken before the response is chosen,
                    // so a request that gets a 500 is still counted.
                    synchronized (bodies) {
                        bodies.add(request.getBody().readUtf8());
                        if (poiPages.isEmpty()) {
                            return new MockResponse().setResponseCode(500);
                        }
                        return new MockResponse().setBody(poiPages.remove(0));
                    }
                }
                if (path.startsWith("/ps/categories.json")) {
                    // Category requests get an empty list, so only POI pages carry data.
                    return new MockResponse().setBody("{\"list\":{\"total\":0,\"limit\":0,\"offset\":0,\"categories\":[]}}");
                }
                // Anything else is a 404, so an unexpected call fails instead of returning data.
                return new MockResponse().setResponseCode(404);
            }
        });
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        // The session parameter name, id and connectionState 2 are set directly, so the download
        // starts without a login; tearDown sets them back to null and 0.
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
        // Empties the table before each test, so storedIds sees only what this test downloads.
        OfflinePois.clearPois(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        client.connectionState.set(0);
        client.sessionId = null;
        client.sessionParamName = null;
        AppSettings.offlineTimestamp = 0L;
        // These statics outlive the test; they are cleared so that the next test does not use this
        // test's server URL or HTTP client.
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        server.shutdown();
    }

    /**
     * Builds one page in the server's list format, with every POI at the same position and in
     * category 77; for example page(1500, 0, 1000, 11, 12) gives two POIs but reports a total of
     * 1500, so the client must ask for another page at offset 1000.
     */
    private static String page(int total, int offset, int limit, int... ids) {
        StringBuilder pois = new StringBuilder();
        for (int id : ids) {
            if (pois.length() > 0) {
                pois.append(',');
            }
            pois.append("{\"id\":").append(id).append(",\"latitude\":52.5,\"longitude\":13.4,")
                    .append("\"categories\":[{\"id\":77}]}");
        }
        return "{\"list\":{\"total\":" + total + ",\"limit\":" + limit + ",\"offset\":" + offset
                + ",\"current_datetime\":\"2026-12-01T10:00:00+0000\",\"pois\":[" + pois + "]}}";
    }

    private static CategoryFilter category77() {
        CategoryFilter filter = new CategoryFilter();
        // Only loadedIds is set; its single id 77 is what the download must send as catid.
        filter.loadedIds = new HashSet<>(Arrays.asList(77));
        return filter;
    }

    /** The value of a field of the multipart form the app posted. */
    private static String field(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        assertTrue(name + " sent", at >= 0);
        // Skips past the blank line that ends the part's headers (four characters of CRLF CRLF)
        // and reads the value up to the next CRLF.
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    private static List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        // Ordered by id, so the list can be compared with an expected list whatever the insertion
        // order; try-with-resources closes the cursor.
        try (Cursor c = PoibaseApp.instance.getPoiDatabase().rawQuery("SELECT id FROM pois ORDER BY id", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    /** Runs the download off the main thread, as the app's own download threads do. */
    private static void download(final CategoryFilter filter) throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                OfflinePois.loadOfflineData(context, OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.POIS, filter);
            }
        });
        worker.start();
        // Waits at most 20 s; if the worker is still running, join returns anyway and the
        // assertions see only what has been stored so far.
        worker.join(20000);
    }

    @Test
    public void theChosenCategoriesArePagedFromTheServerIntoThePoisTable() throws Exception {
        // Total 1500 with limit 1000 needs two pages: the first at offset 0 with ids 11 and 12,
        // the second at offset 1000 with id 13.
        poiPages.add(page(1500, 0, 1000, 11, 12));
        poiPages.add(page(1500, 1000, 1000, 13));

        download(category77());

        assertEquals(Arrays.asList(11, 12, 13), storedIds());
        assertTrue(OfflinePois.hasData(OfflinePois.DownloadMode.POIS));
        assertEquals(2, bodies.size());
        assertEquals("77", field(bodies.get(0), "catid"));
        assertEquals("0", field(bodies.get(0), "offset"));
        assertEquals("1000", field(bodies.get(1), "offset"));
    }

    @Test
    public void aFailedPageKeepsNothingAndLeavesNoTimestamp() throws Exception {
        // Only one page is queued, so the request for offset 1000 gets the dispatcher's 500; ids
        // 21 and 22 from the first page must not remain stored.
        poiPages.add(page(1500, 0, 1000, 21, 22));
        // the second page answers 500

        download(category77());

        assertEquals(2, bodies.size());
        assertEquals(new ArrayList<Integer>(), storedIds());
        assertFalse(OfflinePois.hasData(OfflinePois.DownloadMode.POIS));
        assertEquals(0L, AppSettings.offlinePoisTimestamp);
    }

    @Test
    public void withoutChosenCategoriesNothingIsRequested() throws Exception {
        download(new CategoryFilter());

        // With no category in the filter the download ends before any POI page is posted.
        assertEquals(0, bodies.size());
        assertFalse(OfflinePois.hasData(OfflinePois.DownloadMode.POIS));
    }

    @Test
    public void anUpdateOfTheSpeedcamsKeepsTheChangesAndTheServerTime() throws Exception {
        AppSettings.offlineTimestamp = 1700000000000L;
        // The same one-POI page is queued twice, so a second post to post.json also gets data
        // instead of a 500.
        poiPages.add(page(1, 0, 1000, 31));
        poiPages.add(page(1, 0, 1000, 31));

        Thread worker = new Thread(new Runnable() {
            public void run() {
                OfflinePois.loadOfflineData(RuntimeEnvironment.getApplication(), OfflinePois.LoadType.UPDATE, OfflinePois.DownloadMode.SPEEDCAMS, null);
            }
        });
        worker.start();
        worker.join(20000);

        assertEquals(Arrays.asList(31), storedIds());
        // The server time in the page replaces the offline timestamp that was set at the start of
        // the test.
        assertEquals(AppUtils.parseIsoDate("2026-12-01T10:00:00+0000").getTime(), AppSettings.offlineTimestamp);
    }
}
