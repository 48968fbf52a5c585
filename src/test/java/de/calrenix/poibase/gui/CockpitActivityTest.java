package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import app.destinations.RouteManager;
import app.destinations.TtsPlayer;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.settings.AppSettings;
import app.settings.SpeedcamUpdater;
import de.calrenix.poibase.services.PoiwarnerService;
import poi.cache.CacheManager;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteWaypoint;
import com.nokia.maps.RouteImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import start.PoiServer;
import start.Start;

/**
 * The cockpit: it binds the warner service, shows the speed of the positions the device
 * reports, warns of a speed camera ahead with the vote prompt, and nags every three days.
 */
@RunWith(RobolectricTestRunner.class)
public class CockpitActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Start device = new Start();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = PoiServer.start();
        // The POI server answers nothing the app asks during start-up (sync, login).
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        device.prepareDevice();
        AppSettings.setLicenseAccepted(app, true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        SpeedcamUpdater.speedcamCache.clear();
        CacheManager.routeCache.clear();
        // Only the category entry that the camera test added is removed; the rest of the POI cache
        // stays.
        CacheManager.poiCache.pois.remove(9001);
        PoiwarnerService.resetBounds();
        SpeedcamUpdater.LastUpdate.lastCheckTime = 0;
        // A new WarningManager replaces the sound player used during the test.
        PoiwarnerService.soundPlayer = new app.settings.WarningManager();
        TtsPlayer.tts = null;
        CockpitActivity.instance = null;
        RouteManager.currentRoute = null;
        AppSettings.lastReminder = 0L;
        AppSettings.setLicenseAccepted(app, false);
    }

    private CockpitActivity openCockpit() {
        device.launch(new Intent(app, CockpitActivity.class).putExtra("showApp", true));
        return (CockpitActivity) device.top();
    }

    /** The device reports a fix; the warner takes at most one position every 800 ms. */
    private void drive(double lat, double lon, double heading, double metresPerSecond) {
        // Advancing the main looper clock by a full second first means that each fed fix lands
        // after the 800 ms gap and is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PositioningManager.getInstance().feedPosition(
                new GeoPosition(new GeoCoordinate(lat, lon), heading, metresPerSecond, 5));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCockpitShowsTheSpeedOfTheFedPositions() {
        CockpitActivity cockpit = openCockpit();
        assertTrue(cockpit.serviceBound);

        drive(52.5200, 13.40, 0, 20);
        drive(52.5210, 13.40, 0, 20);

        // 20 m/s times 3.6 is 72 km/h, shown as a whole number.
        assertEquals("72", ((TextView) cockpit.findViewById(R.id.tacho)).getText().toString());
        // The plain build allows search, so the report button shows.
        assertEquals(View.VISIBLE, cockpit.findViewById(R.id.btn_report).getVisibility());
    }

    @Test
    public void aZoomTapEndsAutoZoomAndShowsIt() throws Exception {
        CockpitActivity cockpit = openCockpit();
        View zoomIn = cockpit.findViewById(R.id.zoom_in);
        View auto = cockpit.findViewById(R.id.zoom_auto);
        // Waits up to 250 rounds of 20 ms, five seconds in all, for the zoom buttons to get their
        // listeners, idling the main looper each round.
        for (int i = 0; i < 250 && !zoomIn.hasOnClickListeners(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // it opens with auto zoom on; the first tap on a zoom button turns it off and shows so
        device.click("zoom_in");
        assertFalse(cockpit.autoZoom);
        // Auto zoom that is off is shown by a lower alpha on its button than on the zoom button.
        assertTrue(auto.getAlpha() < zoomIn.getAlpha());
    }

    @Test
    public void aSpeedCameraAheadIsSpokenAndOpensTheVotePromptThatCancelHides() throws Exception {
        CockpitActivity cockpit = openCockpit();
        // A camera 100 m north of the car; the warner has its area loaded.
        Poi cam = new Poi();
        cam.poiId = 4711;
        cam.latitude = 52.5219;
        cam.longitude = 13.40;
        // The camera's category 9001 has the speech text that the spoken warning uses.
        cam.categoryIds.add(9001);
        Category category = new Category();
        category.poiId = 9001;
        category.speech = "speed camera";
        CacheManager.poiCache.putPoi(category);
        SpeedcamUpdater.speedcamCache.insertItem(cam);
        CacheManager.routeCache.addPoi(cam);
        PoiwarnerService.bounds = new LatLngBounds(new LatLng(52.0, 13.0), new LatLng(53.0, 14.0));
        // The last speed-cam check is set to the current elapsed time.
        SpeedcamUpdater.LastUpdate.lastCheckTime = SystemClock.elapsedRealtime();

        // The car is at 52.5210 heading north (0); the camera lies 0.0009 degrees further north,
        // about 100 m.
        drive(52.5210, 13.40, 0, 20);
        View vote = cockpit.findViewById(R.id.vote_layout);
        // Waits up to five seconds until both the vote prompt is shown and the TTS engine has been
        // created.
        for (int i = 0; i < 250 && (vote.getVisibility() != View.VISIBLE || TtsPlayer.tts == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, vote.getVisibility());
        assertEquals(4711, cockpit.poiId);
        assertEquals(View.VISIBLE, cockpit.findViewById(R.id.cockpitinstrumentsframe).getVisibility());
        // In English the warning is spoken: the app starts the TTS engine and speaks once it is ready.
        shadowOf(TtsPlayer.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String spoken = shadowOf(TtsPlayer.tts).getLastSpokenText();
        // The distance, 0.0009 degrees of latitude at about 111 km per degree, becomes 100 meters
        // in the spoken text.
        assertEquals("in 100 meters speed camera", spoken);

        device.click("vote_cancel");
        assertEquals(View.GONE, vote.getVisibility());
    }

    @Test
    public void theProReminderComesAfterThreeDaysButNotOnTheFirstStart() {
        // 4 days of 86,400,000 ms each is 345,600,000 ms before now; the long literal makes the
        // last product a long.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_settings_last_reminder", 0L).commit();
        AppSettings.lastReminder = 0L;
        CockpitActivity cockpit = openCockpit();
        assertEquals(CockpitActivity.class, device.top().getClass());
        // On the first start the reminder is not shown, but the current time is stored.
        assertTrue("the first start stores the time", AppSettings.lastReminder > fourDaysAgo);

        // the cockpit (singleTask) is closed, then opened anew four days later
        cockpit.finish();
        device.settle();
        // Moves the stored time back four days, past the three-day gap, so that the next start
        // shows the reminder.
        AppSettings.lastReminder = fourDaysAgo;
        device.launch(new Intent(app, CockpitActivity.class).putExtra("showApp", true));

        // Showing the reminder stores the time again.
        assertTrue(AppSettings.lastReminder > fourDaysAgo);
        // The pro reminder: the teaser screen.
        assertEquals(TeaserActivity.class, device.top().getClass());
        assertTrue("it offers Pro", device.top().findViewById(R.id.pro_layout).isShown());
    }

    @Test
    public void aRouteEndedElsewhereIsGoneWhenTheCockpitReturns() {
        RoutePlan plan = new RoutePlan();
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.52, 13.40)));
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(52.53, 13.45)));
        RouteManager.currentRoute = new MapRoute(RouteImpl.toRoute(new RouteImpl(plan)));
        CockpitActivity cockpit = openCockpit();
        MapRoute drawn = RouteManager.currentRoute;

        // the warner service ends the route at its destination while the cockpit shows
        RouteManager.currentRoute = null;
        // Pausing and resuming the cockpit runs its resume handling with no current route.
        device.stack.peek().pause();
        device.stack.peek().resume();

        // removeMapObject returns false when the route is no longer on the map, so the cockpit
        // must have removed it on resume.
        assertFalse("the ended route is gone", cockpit.getMap().removeMapObject(drawn));
    }

    @Test
    public void theMapOpensTheCockpitOnlyForAPreciseFixAtTenKmhOrMore() {
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        POIbaseMainActivity main = (POIbaseMainActivity) device.top();

        // 3 m/s is 10.8 km/h, but 25 m accuracy is too coarse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PositioningManager.getInstance().feedPosition(new GeoPosition(new GeoCoordinate(52.52, 13.40), 0, 3, 25));
        shadowOf(Looper.getMainLooper()).idle();
        // The coarse fix at 25 m accuracy must not start any activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The same speed with drive's 5 m accuracy opens the cockpit.
        drive(52.5210, 13.40, 0, 3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CockpitActivity.class.getName(), next.getComponent().getClassName());
    }
}
