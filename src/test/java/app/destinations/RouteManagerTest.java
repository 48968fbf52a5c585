/*
 * Launches the map screen on a prepared device, starts a route from a PoiMenuClickListener, and
 * idles the main looper until RouteManager.currentRoute is set. The test then checks the waypoints
 * and that the route was added to the map. Setup points the app at a mock server that answers 404,
 * so start-up sync finds no data. tearDown clears the static route, router, permission flag and
 * HTTP client, and waits out any running server connection before the server is shut down.
 */
package app.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.settings.AppSettings;
import app.settings.range.LitresToFillRouteSetting;
import campingplus.poibase.de.R;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import okhttp3.mockwebserver.Dispatcher;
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

import java.util.ArrayList;
import java.util.List;

/** A route from the POI menu, calculated by the router and shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {

    /**
     * Prepares the simulated device and launches the activities each test checks.
     */
    private final Start device = new Start();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        device.prepareDevice();
        // the map's sync at start reaches only this server, which knows no one
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets 404, so nothing from a server changes the map or the route.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        // the overlay-permission prompt the screen opened stays unanswered
        BaseActivity.permissionDialogShown = false;
        RouteManager.currentRoute = null;
        RouteManager.coreRouter = null;
        // the connection the map started at launch ends before the next test
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        // Locking and then unlocking waits for any connection attempt that holds connectLock to
        // finish. Only then are connectParams cleared and the server shut down beneath it.
        client.connectLock.lock();
        client.connectLock.unlock();
        client.connectParams = null;
        server.shutdown();
        // Nulled so the next test builds its URL and client against its own new server.
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
    }

    /**
     * Labels are resolved in the given order, and onClick's index picks among them. In the first
     * two tests, index 1 is therefore calculateroute.
     */
    private static ArrayList<String> menu(Activity activity, int... labels) {
        ArrayList<String> list = new ArrayList<>();
        for (int label : labels) {
            list.add(activity.getString(label));
        }
        return list;
    }

    /** Idles the main looper until the route is there (the router works on its own thread). */
    private static void awaitRoute() throws InterruptedException {
        // Capped at 30 s. On timeout, assertRouteOnMap fails on the null route.
        long end = System.currentTimeMillis() + 30000;
        while (RouteManager.currentRoute == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertRouteOnMap(POIbaseMainActivity main, double destLat, double destLon) {
        assertNotNull(RouteManager.currentRoute);
        List<RouteWaypoint> waypoints = RouteManager.currentRoute.getRoute().getRouteWaypoints();
        assertEquals(2, waypoints.size());
        assertEquals(new GeoCoordinate(52.52, 13.40), waypoints.get(0).getOriginalPosition());
        assertEquals(new GeoCoordinate(destLat, destLon), waypoints.get(1).getOriginalPosition());
        // removeMapObject's result stands as proof that the route had been added; as a side effect
        // it also takes the route off the map.
        assertTrue("the route is on the map", main.getMap().removeMapObject(RouteManager.currentRoute));
    }

    @Test
    public void calculateRouteInThePoiMenuShowsTheRouteOnTheMap() throws Exception {
        POIbaseMainActivity main = (POIbaseMainActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));

        // Start 52.52/13.40, destination 52.53/13.45. The destination is what assertRouteOnMap
        // checks as the second waypoint.
        new PoiMenuClickListener(menu(main, R.string.str_poilistadapter_startnavigation, R.string.str_poilistadapter_calculateroute),
                main, 52.52, 13.40, 52.53, 13.45, null).onClick(null, 1);
        awaitRoute();

        assertRouteOnMap(main, 52.53, 13.45);
    }

    @Test
    public void aFailedRerouteKeepsTheCurrentRoute() throws Exception {
        POIbaseMainActivity main = (POIbaseMainActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
        new PoiMenuClickListener(menu(main, R.string.str_poilistadapter_startnavigation, R.string.str_poilistadapter_calculateroute),
                main, 52.52, 13.40, 52.53, 13.45, null).onClick(null, 1);
        awaitRoute();

        // the router could not reach the network: no result comes with the error
        GpsStatus.rerouteListener.onRerouteEnd(null, RoutingError.NETWORK_COMMUNICATION);

        assertRouteOnMap(main, 52.53, 13.45);
    }

    @Test
    public void fromAnotherScreenTheRouteIsHandedToTheMapAndCalculatedThere() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();

        // The only entry, at index 0, is the route item. Tapped on a plain Activity, it starts
        // another screen rather than routing.
        new PoiMenuClickListener(menu(list, R.string.str_poilistadapter_calculateroute),
                list, 52.52, 13.40, 52.54, 13.30, null).onClick(null, 0);
        Intent handover = shadowOf(list).getNextStartedActivity();
        // Nothing is routed before the map screen runs.
        assertNull(RouteManager.currentRoute);
        // Launching the handed-over intent is what makes the map screen calculate the route.
        POIbaseMainActivity main = (POIbaseMainActivity) device.launch(handover);
        awaitRoute();

        assertRouteOnMap(main, 52.54, 13.30);
    }

    @Test
    public void theFuelStopDialogsDontShowChoiceIsReadAgainAfterARestart() {
        // Saved from one instance and read through a fresh one, so the value must come from
        // storage and not from the object.
        LitresToFillRouteSetting before = new LitresToFillRouteSetting();
        before.dontShowValue = true;
        before.save();

        assertTrue(new LitresToFillRouteSetting().getDontShowFlag(true));
    }
}
