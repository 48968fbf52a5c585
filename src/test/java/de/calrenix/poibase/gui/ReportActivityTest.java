/*
 * Tests the gates on opening the report screen (user account, minimum speed, speed cap) and the
 * forms that reports and edits post, against a LoginServer. Tests that open the screen call
 * startReportFromLocation on a host LoginActivity, then launch the intent it recorded through
 * Start and click through the report and confirm screens. server.take then gives the posted
 * multipart form, whose parts are checked with regexes. awaitToast and messages read what the app
 * showed after the main looper has run.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.LoginServer;
import app.poi.model.UserData;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Start;

/** Reporting or editing a speed camera, and the gates before the report screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private LoginServer server;
    private Start device;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; tearDown stops it.
        server = new LoginServer();
        device = new Start();
        device.prepareDevice();
        // the screen the report is started from; like every screen of the app it sets the app up
        host = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The edit test fills the route cache and sets the panel, which is shared app state.
        CacheManager.routeCache.clear();
        PoibaseApp.instance.poiPanel = null;
        server.stop();
    }

    /** A user's login, as the login screen does it: the session, then the account saved. */
    private void loginAsUser() throws Exception {
        // Session first, then the saved account, the order the login screen uses.
        server.login("driver@mail.example", "secret");
        AppSettings.saveLogin(PoibaseApp.instance, new UserData("driver@mail.example", "secret", "", "0"));
    }

    /**
     * Location wants metres per second: 47 km/h gives about 13.06 m/s. Bearing 90 is east and
     * becomes the report's direction.
     */
    private static Location driving(float kmh) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(52.52);
        loc.setLongitude(13.40);
        loc.setBearing(90);
        loc.setSpeed(kmh / 3.6f);
        return loc;
    }

    /**
     * Polls for up to 30 seconds while running the main looper; returns null if no toast appeared.
     */
    private static String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the app's message dialogs shown so far. */
    private static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView msg = dialog.findViewById(R.id.msg);
            if (msg != null) {
                texts.add(msg.getText().toString());
            }
        }
        return texts;
    }

    /** A user, logged in and driving at 47 km/h, opens the report screen; the server takes reports. */
    private void openReportScreen() throws Exception {
        loginAsUser();
        // The server answers a report as created with id 501.
        server.answer("/ps/pois/speedcams.json", 200, "{\"created\":1,\"poi\":{\"id\":\"501\"}}");
        // A true result means the gates passed and the screen's intent was recorded on the host.
        assertTrue(ReportActivity.startReportFromLocation(host, driving(47), false));
        device.launch(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aReportedMobileCameraIsPostedWithItsRoundedSpeedAndDirection() throws Exception {
        openReportScreen();
        assertEquals(ReportActivity.class, device.top().getClass());
        device.click("do_report");
        assertEquals(ReportConfirmActivity.class, device.top().getClass());
        device.click("button_confirm");

        RecordedRequest report = server.take("/ps/pois/speedcams.json");
        assertEquals("POST", report.getMethod());
        // S1 is the session id the LoginServer login hands out.
        assertTrue(report.getPath(), report.getPath().contains("sid=S1"));
        String form = report.getBody().readUtf8();
        assertTrue(form, form.contains("\"latitude\":52.52"));
        assertTrue(form, form.contains("\"direction1\":90,\"direction2\":null"));
        // The speed driven, 47 km/h, is posted as 50. (?s) lets '.' match line breaks, and a
        // part's value follows its header's blank line.
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[speed\\]\\[value\\]\".*\r\n\r\n50\r\n.*"));
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[speed\\]\\[unit\\]\".*\r\n\r\nkmh\r\n.*"));
        // With no type chosen, the report is posted as potentialMobile.
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[type\\]\".*\r\n\r\npotentialMobile\r\n.*"));
        assertEquals(PoibaseApp.instance.getString(R.string.cam_successfully) + " " + PoibaseApp.instance.getString(R.string.reported),
                awaitToast());
    }

    @Test
    public void aCameraReportedAsFixedIsPostedAsFixed() throws Exception {
        openReportScreen();
        // Clicked by its shown text rather than an id.
        device.click(PoibaseApp.instance.getString(R.string.report_fixed));
        device.click("do_report");
        device.click("button_confirm");

        String form = server.take("/ps/pois/speedcams.json").getBody().readUtf8();
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[type\\]\".*\r\n\r\nfixed\r\n.*"));
    }

    @Test
    public void aMobileCameraChosenAfterRedLightIsReportedWithItsSpeed() throws Exception {
        openReportScreen();
        // Going through fixed and red light back to mobile must restore the speed, which the
        // second check confirms.
        device.click("selector_fixed");
        device.click("selector_redlight");
        device.click("selector_mobile");
        device.click("do_report");
        device.click("button_confirm");

        String form = server.take("/ps/pois/speedcams.json").getBody().readUtf8();
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[type\\]\".*\r\n\r\npotentialMobile\r\n.*"));
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[speed\\]\\[value\\]\".*\r\n\r\n50\r\n.*"));
    }

    @Test
    public void anEmptyAnswerToAReportShowsTheTransferError() throws Exception {
        loginAsUser();
        // A 200 with an empty body still counts as a failed transfer.
        server.answer("/ps/pois/speedcams.json", 200, "");
        assertTrue(ReportActivity.startReportFromLocation(host, driving(47), false));
        device.launch(shadowOf(host).getNextStartedActivity());
        device.click("do_report");
        device.click("button_confirm");

        assertEquals(PoibaseApp.instance.getString(R.string.error_on_transfer), awaitToast());
    }

    @Test
    public void anEditedFixedCameraIsPostedToItsOwnAddressWithItsSpeed() throws Exception {
        loginAsUser();
        server.answer("/ps/pois/speedcams/3001.json", 200, "{\"edited\":1,\"poi\":{\"id\":\"3001\"}}");
        // The speed limit 80 comes from category 9001 in the POI cache. The camera in the route
        // cache points to that category, so the edit form takes its speed from there.
        Category fixed = new Category();
        fixed.poiId = 9001;
        fixed.speedcamType = "fixed";
        fixed.speedLimit = "80";
        CacheManager.poiCache.putPoi(fixed);
        Poi cam = new Poi();
        cam.poiId = 3001;
        cam.latitude = 52.5;
        cam.longitude = 13.3;
        cam.categoryIds.add(9001);
        CacheManager.routeCache.addPoi(cam);
        // edited from the cockpit: the map's panel shows no POI
        PoibaseApp.instance.poiPanel = new PoiInfoFragment();

        // The edit posts to the camera's own address, /ps/pois/speedcams/3001.json.
        ReportActivity.startEdit(host, 3001, false);
        device.launch(shadowOf(host).getNextStartedActivity());
        device.click("report_next");
        device.click("button_confirm");

        String form = server.take("/ps/pois/speedcams/3001.json").getBody().readUtf8();
        assertTrue(form, form.contains("\"latitude\":52.5"));
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[speed\\]\\[value\\]\".*\r\n\r\n80\r\n.*"));
        assertTrue(form, form.matches("(?s).*name=\"speedcam_settings\\[type\\]\".*\r\n\r\nfixed\r\n.*"));
        assertEquals(PoibaseApp.instance.getString(R.string.cam_successfully) + " " + PoibaseApp.instance.getString(R.string.edited),
                awaitToast());
        // A count of 0 means the latch was released after the edit.
        assertEquals("the search result screen goes on", 0, SearchResultActivity.routeLatch.getCount());
    }

    @Test
    public void asAGuestTheReportScreenDoesNotOpen() throws Exception {
        // With only a guest session, the report is refused before any screen starts.
        server.loginAsGuest();

        assertFalse(ReportActivity.startReportFromLocation(host, driving(50), false));

        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(messages().contains(PoibaseApp.instance.getString(R.string.user_account_or_login_missing)));
    }

    @Test
    public void aReportWhileStandingIsRefused() throws Exception {
        loginAsUser();

        // At 4 km/h the report is refused and a message explains why.
        assertFalse(ReportActivity.startReportFromLocation(host, driving(4), false));

        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(messages().contains(PoibaseApp.instance.getString(R.string.reports_only_when_driving)));
    }

    @Test
    public void aReportAtHighSpeedStartsAt130() throws Exception {
        loginAsUser();

        assertTrue(ReportActivity.startReportFromLocation(host, driving(180), false));

        // At 180 km/h the screen's initial speed is capped at 130.
        assertEquals(130, shadowOf(host).getNextStartedActivity().getIntExtra("initSpeed", -1));
    }
}
