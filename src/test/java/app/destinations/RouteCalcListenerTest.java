/*
 * Drives RouteCalcListener directly with a router error, then checks three things: what reaches
 * the screen's RouteCallback, the latest toast, and whether another calculation went through
 * RouteManager.coreRouter. networkFailure feeds NETWORK_COMMUNICATION for a two-waypoint plan. The
 * zone test installs a CoreRouter that keeps answering GRAPH_DISCONNECTED_CHECK_OPTIONS. Purchase
 * state and the router are static, so tearDown resets them to keep one test's state from leaking
 * into the next.
 */
package app.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import campingplus.poibase.de.R;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.UMCalculateResult;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the user gets when the router cannot reach the network: the PRO Plus hint, or offline routing. */
@RunWith(RobolectricTestRunner.class)
public class RouteCalcListenerTest {

    /**
     * Errors delivered to the callback, in order. The tests compare the whole list, so an extra or
     * a missing callback fails them.
     */
    private final List<RoutingError> answers = new ArrayList<>();

    @After
    public void tearDown() {
        // Setting manualState to true is how the offline test grants access. Nulling it and
        // clearing proCacheFlags returns the app to the unpaid state.
        PoibaseApp.instance.speedCamsToggle.manualState = null;
        AppSettings.proCacheFlags.clear();
        RouteManager.coreRouter = null;
    }

    /** The router's answer "no network" to a route calculated for a screen with this callback. */
    private void networkFailure() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoutePlan plan = new RoutePlan();
        plan.setRouteOptions(new RouteOptions());
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.52, 13.40)));
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.53, 13.45)));
        RouteManager.RouteCallback callback = new RouteManager.RouteCallback() {
            public void onRouteResult(Activity a, List<RouteResult> list, RoutingError error, UMCalculateResult result,
                                      com.here.android.mpa.urbanmobility.ErrorCode code, RouteManager.RecalcMode mode) {
                answers.add(error);
            }
        };
        RouteCalcTask task = new RouteCalcTask(plan, activity, 0, false, null, callback, RouteManager.RecalcMode.YES);
        // The listener is called directly with an empty result list, as if the router had just
        // failed, so no real routing runs.
        new RouteCalcListener(task, new AtomicBoolean(false), new ArrayList(), new ArrayList())
                .onCalculateRouteFinished(new ArrayList<RouteResult>(), RoutingError.NETWORK_COMMUNICATION);
        // Idles the main looper every 20 ms until the first answer arrives, giving up after 5 s.
        // On timeout the asserts then fail on an empty list instead of the test hanging.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (answers.isEmpty() && System.currentTimeMillis() < end);
    }

    @Test
    public void withoutOfflineAccessANetworkFailureSaysRoutingNeedsProPlus() throws Exception {
        networkFailure();

        assertEquals(PoibaseApp.instance.getString(R.string.routingNeedsPROPlus), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(RoutingError.NETWORK_COMMUNICATION), answers);
        // A null coreRouter is read as proof that the listener started no further calculation.
        assertNull("no second calculation", RouteManager.coreRouter);
    }

    @Test
    public void withOfflineAccessANetworkFailureRoutesOfflineInstead() throws Exception {
        PoibaseApp.instance.speedCamsToggle.manualState = true;

        networkFailure();

        assertEquals(PoibaseApp.instance.getString(R.string.switch_to_offline_routing), ShadowToast.getTextOfLatestToast());
        // Offline, the callback gets NONE instead of the network error it was first given.
        assertEquals(List.of(RoutingError.NONE), answers);
    }

    @Test
    public void aRouteThatCannotAvoidTheZonesIsAskedForOnceMoreThenFails() {
        final List<Object> calls = new ArrayList<>();
        // a router that answers each plan: no route around the zones
        RouteManager.coreRouter = new CoreRouter() {
            @Override
            public void calculateRoute(RoutePlan plan, Router.Listener<List<RouteResult>, RoutingError> listener) {
                calls.add(null);
                // Answers only the first four calls, so a listener that retried on every failure
                // could not recurse without end.
                if (calls.size() < 5) {
                    listener.onCalculateRouteFinished(new ArrayList<RouteResult>(), RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS);
                }
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoutePlan plan = new RoutePlan();
        plan.setRouteOptions(new RouteOptions());
        RouteManager.RouteCallback callback = new RouteManager.RouteCallback() {
            public void onRouteResult(Activity a, List<RouteResult> list, RoutingError error, UMCalculateResult result,
                                      com.here.android.mpa.urbanmobility.ErrorCode code, RouteManager.RecalcMode mode) {
                answers.add(error);
            }
        };
        RouteCalcTask task = new RouteCalcTask(plan, activity, 0, true, null, callback, RouteManager.RecalcMode.YES);
        List zoneNames = new ArrayList();
        // A non-empty zone list is what gives the listener a route to retry without those zones.
        zoneNames.add("Umweltzone Berlin");

        // The looper is not idled here, so the asserts see only what the listener and the fake
        // router did synchronously within this call.
        new RouteCalcListener(task, new AtomicBoolean(false), new ArrayList(), zoneNames)
                .onCalculateRouteFinished(new ArrayList<RouteResult>(), RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS);

        // The first failure was passed in by hand. The one router call is the retry, and its
        // failure is the single error the callback reports.
        assertEquals("one retry without the zones", 1, calls.size());
        assertEquals(List.of(RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS), answers);
    }
}
