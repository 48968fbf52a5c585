/*
 * Tests PetrolPriceTask and the petrol panel against a MockWebServer whose dispatcher answers the
 * station search on ps/pois/post.json and both kinds of bestpetrol.json request, recording the
 * posted forms and the query paths. setUp installs a logged-in client session and an origin
 * station, and tearDown puts the shared statics, settings and server client back. The price tests
 * run the task on a worker thread and then drain the main looper. The radius-search tests open the
 * map screen, start a search and poll until the navigator is ready for selection before reading
 * the views.
 */
package app.petrol.routeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.destinations.GeoUtils;
import app.destinations.RouteManager;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.OfferParser;
import app.poi.model.PoiServerClient;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.SpritSortSetting;
import campingplus.poibase.de.R;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The petrol panel's prices, asked from the server: those of the stations the radius search finds
 * (shown with the saving, one picked to route via), and the best price at the chosen station.
 */
@RunWith(RobolectricTestRunner.class)
public class PetrolPriceTaskTest {

    private MockWebServer server;
    /**
     * Query paths of the non-POST bestpetrol.json requests, one per attempt; the retry test counts
     * them.
     */
    private final List<String> paths = new ArrayList<>();
    /** The forms posted to ps/pois/post.json and petrol/bestpetrol.json. */
    private final List<String> poiForms = new ArrayList<>();
    private final List<String> priceForms = new ArrayList<>();
    /**
     * Response code of both bestpetrol.json answers; volatile because the test thread sets it
     * while the server's threads read it, and 500 makes the price requests fail.
     */
    private volatile int status = 200;
    /**
     * allowedValues as it was before the offline test cleared it, restored in tearDown; null when
     * that test did not run.
     */
    private ArrayList<Integer> lockedChoices;
    private OfferParser.Offer origin;

    @Before
    public void setUp() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        server = PoiServer.start();
        // The order of the checks matters: post.json and POSTed bestpetrol.json are answered
        // first, any other path without bestpetrol.json gets 404, and only what remains, such as a
        // GET of /petrol/bestpetrol.json?sid=s1&..., is recorded in paths and gets the single
        // price.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/ps/pois/post.json")) {
                    poiForms.add(request.getBody().readUtf8());
                    // two petrol stations: one 40 m from the position, one 1.5 km north
                    return new MockResponse().setBody("{\"list\":{\"total\":2,\"limit\":5000,\"offset\":0,"
                            + "\"current_datetime\":\"2026-12-14T09:00:00+0000\",\"pois\":[" + station(1, "mdm-A1", 52.5204)
                            + "," + station(2, "mdm-B2", 52.5335) + "]}}\n");
                }
                if (request.getPath().startsWith("/petrol/bestpetrol.json") && request.getMethod().equals("POST")) {
                    priceForms.add(request.getBody().readUtf8());
                    // The offers share status with the GET answer, and offer C3 matches no station
                    // the search returns.
                    return new MockResponse().setResponseCode(status).setBody("{\"offers\":[" + offer("A1", 1.699)
                            + "," + offer("B2", 1.589) + "," + offer("C3", 1.559) + "]}\n");
                }
                if (!request.getPath().contains("petrol/bestpetrol.json")) {
                    return new MockResponse().setResponseCode(404);
                }
                synchronized (paths) {
                    paths.add(request.getPath());
                }
                return new MockResponse().setResponseCode(status)
                        .setBody("{\"price\":1.789,\"priceDate\":\"2026-12-14 12:30:00\"}\n");
            }
        });
        // a session as the sync at start leaves it
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        // With no connect parameters and session id s1 under the name sid, requests carry ?sid=s1,
        // as the path asserted in the first test shows.
        client.connectParams = null;
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
        origin = new OfferParser().new Offer();
        origin.mdmId = "DE4711";
        // 1.659 is the old price: the retry test expects it kept, and the first test expects it
        // replaced by 1.789.
        origin.price = 1.659;
        RouteOrigin.current = new RouteOrigin(origin, 0, 0);
    }

    /**
     * Builds one POI of the station list. The external id carries an mdm- prefix that the radius
     * test expects stripped (mdm-A1 is sent as A1), and every station sits at longitude 13.4 with
     * category 167896.
     */
    private static String station(int id, String externalId, double lat) {
        return "{\"id\":" + id + ",\"external_id\":\"" + externalId + "\",\"latitude\":" + lat
                + ",\"longitude\":13.4,\"categories\":[{\"id\":167896}]}";
    }

    private static String offer(String mdmId, double price) {
        return "{\"mdm_id\":\"" + mdmId + "\",\"priceDate\":\"2026-12-14 09:30:00\",\"price\":" + price
                + ",\"costWithDist\":" + price + "}";
    }

    @After
    public void tearDown() throws Exception {
        // Resets the settings and statics the tests change, so the next test starts from the state
        // setUp builds.
        OnlineOfflineSettings.getInstance().setPoisEnabled(false, false);
        if (lockedChoices != null) {
            OnlineOfflineSettings.getInstance().allowedValues = lockedChoices;
        }
        PoibaseApp.instance.speedCamsToggle.manualState = null;
        SpritSortSetting.getInstance().value = 0;
        RouteManager.navigator = null;
        RouteManager.currentRoute = null;
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        // the overlay-permission prompt the screen opened stays unanswered
        BaseActivity.permissionDialogShown = false;
        RouteOrigin.current = null;
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        client.connectionState.set(0);
        client.sessionParamName = null;
        client.sessionId = null;
        server.shutdown();
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
    }

    /** Runs the task off the main thread, as the guidance thread does, on the map screen. */
    private POIbaseMainActivity runTask() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        POIbaseMainActivity main = (POIbaseMainActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
        PetrolRouteInfoPanel panel = new PetrolRouteInfoPanel(route(), 5000, false);
        // join waits up to 30 s, and the view updates the task posts to the main looper run only
        // on the idle that follows, so views are read after it.
        Thread worker = new Thread(new PetrolPriceTask(panel, main));
        worker.start();
        worker.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The map screen, whose status shows the panel's steps. */
    private static POIbaseMainActivity mainScreen() {
        Start device = new Start();
        device.prepareDevice();
        return (POIbaseMainActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
    }

    /** Waits until the panel's search has its result on the screen. */
    private static void awaitResult() throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 s, idling the main looper each round so the
        // search's posted steps run, and stops once a navigator exists and reports
        // READY_FOR_SELECTION. After a timeout it returns anyway, and the test's assertions then
        // fail.
        for (int i = 0; i < 400 && (RouteManager.navigator == null
                || RouteManager.navigator.getLoadState() != BasePetrolPanel.State.READY_FOR_SELECTION); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of a field of a posted multipart form. */
    private static String field(String form, String name) {
        int at = form.indexOf("name=\"" + name + "\"");
        assertTrue(name + " sent", at >= 0);
        // Skips the part's header lines up to the blank line (4 characters) and returns the text
        // before the next line break: a part named catid whose header is followed by a blank line
        // and then 167896 yields 167896.
        int start = form.indexOf("\r\n\r\n", at) + 4;
        return form.substring(start, form.indexOf("\r\n", start));
    }

    private static Route route() {
        RoutePlan plan = new RoutePlan();
        plan.setRouteOptions(new RouteOptions());
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.52, 13.40)));
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.53, 13.45)));
        final Route[] found = new Route[1];
        new CoreRouter().calculateRoute(plan, new CoreRouter.Listener() {
            public void onProgress(int percent) {
            }

            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                found[0] = results.get(0).getRoute();
            }
        });
        // Idling the main looper lets the routing callback run before found[0] is read, and the
        // first result's route is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    @Test
    public void theBestPriceOfTheOriginStationIsFetchedAndShown() throws Exception {
        Activity main = runTask();

        // The query is built from the session (sid=s1), the fuel sort setting and the origin's
        // mdmId DE4711.
        assertEquals(List.of("/petrol/bestpetrol.json?sid=s1&petrolsort="
                + SpritSortSetting.getInstance().getValue() + "&mdmid=DE4711"), paths);
        assertEquals(1.789, origin.price, 0.0001);
        // the server's 24-hour time
        assertEquals("2026-12-14 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(origin.priceDate));
        TextView shown = main.findViewById(R.id.show_petrol_route_info).findViewById(R.id.petrol_price_destination);
        // The panel shows the first four characters of the price formatted to three decimals, so
        // 1.789 shows as 1.78, with the default locale's separator.
        assertEquals(String.format("%.3f", 1.789).substring(0, 4), shown.getText().toString());
    }

    @Test
    public void aPriceThatWentUpFlashesRed() throws Exception {
        Activity main = runTask();
        TextView shown = main.findViewById(R.id.show_petrol_route_info).findViewById(R.id.petrol_price_destination);

        origin.price = 1.799;
        new PetrolRouteInfoPanel(route(), 5000, false).updateDestinationPrice(main);
        // the flash's first frames, one at a time
        int color = -1;
        // -1 is 0xFFFFFFFF, opaque white, so the loop stops at the first task, within 100, after
        // which the text is no longer white.
        for (int i = 0; i < 100 && color == -1; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            color = shown.getCurrentTextColor();
        }
        assertTrue(Integer.toHexString(color), Color.green(color) < Color.red(color));
    }

    @Test
    public void aFailedRequestIsTriedOnceMoreAndKeepsTheOldPrice() throws Exception {
        status = 500;

        runTask();

        // Two paths means the first attempt plus one retry, and the origin keeps 1.659 with no
        // price date.
        assertEquals(2, paths.size());
        assertEquals(1.659, origin.price, 0.0001);
        assertNull(origin.priceDate);
    }

    @Test
    public void searchInRadiusShowsTheStationsWithTheServersPricesAndRoutesViaThePickedOne() throws Exception {
        // With no origin station only the radius search runs, and sort value 1 must arrive as
        // petrolsort 1 in the price form.
        RouteOrigin.current = null;
        SpritSortSetting.getInstance().value = 1;
        POIbaseMainActivity main = mainScreen();
        // the petrol button with Diesel chosen asks for the radius: "search in radius"
        main.onPetrolButtonPressed(null, null, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult();

        // the stations of the route's tiles, then their Diesel prices
        String stationQuery = null;
        // The last form posted with category 167896 is taken as the station query.
        for (String form : poiForms) {
            if (form.contains("167896")) {
                stationQuery = form;
            }
        }
        assertEquals("167896", field(stationQuery, "catid"));
        assertTrue(field(stationQuery, "tileid").length() > 0);
        // One price request covers both stations, with the ids sent comma-separated in any order.
        // C3 has no station in the search, so the cheapest shown is B2 at 1.589 (1.58), not C3 at
        // 1.559.
        assertEquals(1, priceForms.size());
        assertEquals("1", field(priceForms.get(0), "petrolsort"));
        assertEquals(Set.of("A1", "B2"), Set.of(field(priceForms.get(0), "mdmid").split(",")));
        // the cheapest station, with its saving against the one on the way
        View cheapest = main.findViewById(R.id.section_petrol_cheapest);
        assertEquals(View.VISIBLE, cheapest.getVisibility());
        assertEquals(String.format("%.3f", 1.589).substring(0, 4),
                ((TextView) cheapest.findViewById(R.id.petrol_price)).getText().toString());
        assertTrue(((TextView) cheapest.findViewById(R.id.money_saved)).getText().toString().endsWith("€"));
        // A1, 40 m from the start, is the station on the way at 1.699 (1.69), and the saving is
        // measured against it.
        assertEquals(String.format("%.3f", 1.699).substring(0, 4), ((TextView) main.findViewById(R.id.section_petrol_onroute)
                .findViewById(R.id.petrol_price)).getText().toString());

        // Selecting the section and then its choose button makes B2 the origin and routes via it.
        cheapest.performClick();
        cheapest.findViewById(R.id.btn_choose_dst).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("B2", RouteOrigin.getCurrentPosition().mdmId);
        // Index 1 is the waypoint between start and destination, and its latitude 52.5335 is that
        // of station B2.
        List<RouteWaypoint> via = RouteManager.currentRoute.getRoute().getRouteWaypoints();
        assertEquals(52.5335, via.get(1).getOriginalPosition().getLatitude(), 0.00001);
    }

    @Test
    public void withOfflinePoisTheStationsComeFromThePoisTableNamedByTheirMdmId() throws Exception {
        RouteOrigin.current = null;
        POIbaseMainActivity main = mainScreen();
        // with offline access the setting is made without locked choices
        lockedChoices = OnlineOfflineSettings.getInstance().allowedValues;
        OnlineOfflineSettings.getInstance().allowedValues = null;
        PoibaseApp.instance.speedCamsToggle.manualState = true;
        OnlineOfflineSettings.getInstance().setPoisEnabled(true, false);
        // Coordinates are stored as degrees times 10^7 (52.5204 becomes 525204000) and the tile as
        // the point's level-23 quad key; txt_name C3 is what must be sent as mdmid.
        PoibaseApp.instance.getPoiDatabase().execSQL("INSERT INTO pois(id,lat,lon,tile,category,dir1,dir2,txt_name) VALUES (?,?,?,?,?,?,?,?)",
                new Object[]{7, 525204000, 134000000, GeoUtils.latLngToQuadKey(52.5204, 13.4, 23), "#167896#",
                        Integer.MIN_VALUE, Integer.MIN_VALUE, "C3"});

        RouteManager.createPetrolNavigator(main, route(), true);
        awaitResult();

        // No posted form may ask for the station category, since the stations come only from the
        // local table.
        for (String form : poiForms) {
            assertFalse(form, form.contains("167896"));
        }
        assertEquals("C3", field(priceForms.get(0), "mdmid"));
        assertEquals(String.format("%.3f", 1.559).substring(0, 4), ((TextView) main.findViewById(R.id.section_petrol_cheapest)
                .findViewById(R.id.petrol_price)).getText().toString());
    }
}
