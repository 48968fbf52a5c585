package app.petrol.routeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.OfferParser;
import app.poi.model.PoiServerClient;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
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

import java.util.ArrayList;
import java.util.List;

/** The best price at the route's origin station: asked from the server and shown in the petrol panel. */
@RunWith(RobolectricTestRunner.class)
public class PetrolPriceTaskTest {

    private MockWebServer server;
    private final List<String> paths = new ArrayList<>();
    private volatile int status = 200;
    private OfferParser.Offer origin;

    @Before
    public void setUp() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().contains("petrol/bestpetrol.json")) {
                    return new MockResponse().setResponseCode(404);
                }
                synchronized (paths) {
                    paths.add(request.getPath());
                }
                return new MockResponse().setResponseCode(status)
                        .setBody("{\"price\":1.789,\"priceDate\":\"2026-12-14 09:30:00\"}\n");
            }
        });
        // a session as the sync at start leaves it
        PoiServerClient client = PoibaseApp.instance.getServerClient();
        client.connectParams = null;
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
        origin = new OfferParser().new Offer();
        origin.mdmId = "DE4711";
        origin.price = 1.659;
        RouteOrigin.current = new RouteOrigin(origin, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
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
        Thread worker = new Thread(new PetrolPriceTask(panel, main));
        worker.start();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    @Test
    public void theBestPriceOfTheOriginStationIsFetchedAndShown() throws Exception {
        Activity main = runTask();

        assertEquals(List.of("/petrol/bestpetrol.json?sid=s1&petrolsort="
                + SpritSortSetting.getInstance().getValue() + "&mdmid=DE4711"), paths);
        assertEquals(1.789, origin.price, 0.0001);
        assertNotNull(origin.priceDate);
        TextView shown = main.findViewById(R.id.show_petrol_route_info).findViewById(R.id.petrol_price_destination);
        assertEquals(String.format("%.3f", 1.789).substring(0, 4), shown.getText().toString());
    }

    @Test
    public void aFailedRequestIsTriedOnceMoreAndKeepsTheOldPrice() throws Exception {
        status = 500;

        runTask();

        assertEquals(2, paths.size());
        assertEquals(1.659, origin.price, 0.0001);
        assertNull(origin.priceDate);
    }

    @Test
    public void theStationSearchAlongTheRouteRunsItsTickWhenRoutingTheOffers() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        Activity main = device.launch(new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));

        new PetrolRouteInfoPanel(route(), 5000, false).showRoute(main, false, true, false);
        ImageView tick = main.findViewById(R.id.priceRequestTick);
        for (int i = 0; i < 200 && tick.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(((Animatable) tick.getDrawable()).isRunning());
    }
}
