/*
 * Starts the map activity on a prepared device against a LoginServer subclass. It answers tile POI
 * queries with one POI, id 4711 in category 5, other POI queries with empty lists and category
 * queries with one category, and passes everything else to the base dispatch. Every test goes
 * through startMapWithOnePoi, then waits for the background tile load through shownMarker, which
 * polls the map layer cache while idling the main looper. objectsOn reads the map's objects by
 * reflection so tests can check that a marker really is on the map. tearDown stops the updater's
 * executor and clears the pending tiles and the layer cache, static state shared across tests.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.marker.InfoBubble;
import app.marker.PoiUpdater;
import app.poi.model.LoginServer;
import campingplus.poibase.de.R;
import app.destinations.RouteManager;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;
import start.Start;

import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The map screen loads the POIs of the visible tiles from the server and shows their markers. */
@RunWith(RobolectricTestRunner.class)
public class POIbaseMainActivityTest {

    private LoginServer server;

    @After
    public void tearDown() throws Exception {
        // the tile loads still queued or retrying must not hold tiles pending for the next test
        PoibaseApp.instance.getPoiUpdater().executor.shutdownNow();
        // shutdownNow interrupts running loads, and the wait of up to 2 seconds lets them end
        // before the static maps below are cleared, so a late load cannot refill them.
        PoibaseApp.instance.getPoiUpdater().executor.awaitTermination(2, TimeUnit.SECONDS);
        PoiUpdater.PendingTiles.clear();
        CacheManager.mapLayerCache.clear();
        server.stop();
    }

    @Test
    public void theMapLoadsThePoisOfTheVisibleTileAndShowsTheirMarkers() throws Exception {
        POIbaseMainActivity activity = startMapWithOnePoi();

        // the device stands in Berlin (52.52, 13.40): tile 2200/1343 at zoom 12
        RecordedRequest tileQuery = server.take("/ps/pois/post.json");
        // S1 is the session id sent in the query string, not in the form.
        assertTrue(tileQuery.getPath().contains("sid=S1"));
        String sent = tileQuery.getBody().readUtf8();
        // The part must hold the tile id; 12 is the length of that value.
        assertTrue(sent, sent.contains("name=\"tileid\"\r\nContent-Length: 12\r\n\r\n120210233222\r\n"));

        InfoBubble bubble = shownMarker();
        assertEquals("Blitzer Mitte", bubble.marker.getTitle());
        // The coordinate must come through unchanged from the canned answer, which puts the POI at
        // latitude 52.521.
        assertEquals(52.521, bubble.marker.getCoordinate().getLatitude(), 1e-9);
        assertTrue(objectsOn(activity.map).contains(bubble.marker));
    }

    @Test
    public void afterLeavingAndReturningToTheMapEachPoiHasOneMarker() throws Exception {
        POIbaseMainActivity activity = startMapWithOnePoi();
        shownMarker();
        // Taking the first tile query here makes the take after resume return the query sent on
        // return to the map.
        server.take("/ps/pois/post.json");

        // Pausing and stopping, then restarting and resuming, plays out leaving the map and coming
        // back on the same activity.
        device.stack.peek().pause().stop();
        device.stack.peek().restart().resume();
        server.take("/ps/pois/post.json");
        InfoBubble bubble = shownMarker();

        int markers = 0;
        // Only markers titled like the one POI are counted, so exactly 1 shows the earlier marker
        // was not duplicated.
        for (MapObject object : objectsOn(activity.map)) {
            if (object instanceof MapMarker && "Blitzer Mitte".equals(((MapMarker) object).getTitle())) {
                markers++;
            }
        }
        assertEquals(1, markers);
        assertTrue(objectsOn(activity.map).contains(bubble.marker));
    }

    @Test
    public void withoutARouteTheRouteBarOpensTheAddressSearch() throws Exception {
        POIbaseMainActivity activity = startMapWithOnePoi();
        View routeBar = activity.findViewById(R.id.show_route_info);
        // isShown also requires every parent to be visible, so the bar can really be reached.
        assertTrue("the user can reach it", routeBar.isShown());

        routeBar.performClick();

        assertTrue(RouteManager.mapHost.isShowing());
    }

    @Test
    public void beforeAnyGpsFixTheMapModeButtonTurnsTheMapNorthUp() throws Exception {
        POIbaseMainActivity activity = startMapWithOnePoi();
        // Removing the last known GPS location leaves no fix, which the null position confirms
        // before the button is pressed with map mode 0.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertNull(PositioningManager.getInstance().getPosition());
        activity.mapController.mapMode = 0;

        activity.findViewById(R.id.mapmode_button).performClick();

        assertFalse(activity.headingUp);
        assertEquals(0, activity.markerRotation);
    }

    /**
     * Set by startMapWithOnePoi; the last test drives the activity through device.stack.peek().
     */
    private Start device;

    private POIbaseMainActivity startMapWithOnePoi() throws Exception {
        device = new Start();
        device.prepareDevice();
        server = new LoginServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read from a clone, so the recorded request keeps a readable body for
                // the test's later readUtf8.
                String body = request.getBody().clone().readUtf8();
                // The tile query check must come before the general post.json check below, or
                // every query would get the empty list.
                if (request.getPath().startsWith("/ps/pois/post.json") && body.contains("name=\"tileid\"")) {
                    requests.add(request);
                    return ok("{\"list\":{\"total\":1,\"limit\":5000,\"offset\":0,\"current_datetime\":\"2026-12-14T10:00:00+01:00\","
                            + "\"pois\":[{\"id\":4711,\"name\":{\"de\":\"Blitzer Mitte\",\"en\":\"Blitzer Mitte\"},"
                            + "\"latitude\":52.521,\"longitude\":13.402,\"categories\":[{\"id\":5}]}]}}");
                }
                if (request.getPath().startsWith("/ps/pois/post.json")) {
                    return ok("{\"list\":{\"total\":0,\"limit\":100,\"offset\":0,\"current_datetime\":\"2026-12-14T10:00:00+01:00\",\"pois\":[]}}");
                }
                if (request.getPath().startsWith("/ps/categories.json") && body.contains("name=\"catid\"")) {
                    // The one category has id 5, the category that the POI's answer refers to.
                    return ok("{\"list\":{\"total\":1,\"limit\":0,\"offset\":0,\"current_datetime\":\"2026-12-14T10:00:00+01:00\","
                            + "\"categories\":[{\"id\":5,\"name\":{\"de\":\"Blitzer\",\"en\":\"Speed camera\"}}]}}");
                }
                return super.dispatch(request);
            }
        };
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        // Cleared before the launch so tiles held pending by an earlier test do not carry into
        // this one.
        PoiUpdater.PendingTiles.clear();
        return (POIbaseMainActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
    }

    /** The marker of POI 4711 once the background tile load has put it on the map. */
    private static InfoBubble shownMarker() throws InterruptedException {
        InfoBubble bubble = null;
        // Up to 100 rounds of 50 ms, about 5 seconds; it stops once the layer for 4711 exists and
        // is shown, and the assertions after the loop report a timeout.
        for (int i = 0; i < 100 && (bubble == null || !bubble.shown); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            bubble = CacheManager.mapLayerCache.getLayer(4711);
        }
        assertNotNull(bubble);
        assertTrue(bubble.shown);
        return bubble;
    }

    @SuppressWarnings("unchecked")
    static List<MapObject> objectsOn(Map map) throws Exception {
        // getMapObjects is not public, so it is called by reflection with access forced open.
        Method objects = Map.class.getDeclaredMethod("getMapObjects");
        objects.setAccessible(true);
        return (List<MapObject>) objects.invoke(map);
    }
}
