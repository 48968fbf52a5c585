/*
 * Exercises the map's POI panel under Robolectric against a LoginServer whose dispatcher answers
 * each request by the multipart field it carries: tile loads, detail loads by poiid, category
 * names by catid, and an empty list for any other POI query. The first test waits for marker 4711
 * to land in the map layer cache, taps its on-screen middle, and checks the detail request and the
 * rows built from its answer. The second drives the whole app through Start, clicking ids and
 * texts in order. middleOf, tap and waitForRow are static so other tests can share them. tearDown
 * empties the updater's executor, the pending tiles and the layer cache, because these are static
 * and would carry over into the next test.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.marker.InfoBubble;
import app.marker.PoiUpdater;
import app.poi.model.LoginServer;
import app.settings.AppSettings;
import campingplus.poibase.de.R;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;
import start.Start;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** A tap on a POI marker opens its details, loaded from the server, with their action links. */
@RunWith(RobolectricTestRunner.class)
public class PoiInfoFragmentTest {

    /**
     * Opening of a list answer, left open after the comma: each answer appends its own "pois" or
     * "categories" array and closes both objects with "}}".
     */
    static final String LIST = "{\"list\":{\"total\":1,\"limit\":100,\"offset\":0,\"current_datetime\":\"2026-12-14T10:00:00+01:00\",";

    /**
     * Kept so tearDown can stop it; it stays null if a test fails before creating it.
     */
    private LoginServer server;

    @After
    public void tearDown() throws Exception {
        // the tile loads still queued or retrying must not hold tiles pending for the next test
        PoibaseApp.instance.getPoiUpdater().executor.shutdownNow();
        // Waiting comes before the clears below, so a load that ends during shutdown does its work
        // before the shared tile and layer state is emptied.
        PoibaseApp.instance.getPoiUpdater().executor.awaitTermination(2, TimeUnit.SECONDS);
        PoiUpdater.PendingTiles.clear();
        CacheManager.mapLayerCache.clear();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aTapOnAMarkerShowsTheDetailsAndItsComplaintLinkOpensTheComplaintScreen() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        server = new LoginServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reading a buffer consumes it, so the copy is read here and the recorded body
                // stays whole for the test's own readUtf8 later.
                String body = request.getBody().clone().readUtf8();
                // A tile load is told apart by its tileid field; it returns the one POI 4711 with
                // category 5, which the map then puts in the layer cache.
                if (request.getPath().startsWith("/ps/pois/post.json") && body.contains("name=\"tileid\"")) {
                    return ok(LIST + "\"pois\":[{\"id\":4711,\"name\":{\"de\":\"Tankstelle Mitte\",\"en\":\"Tankstelle Mitte\"},"
                            + "\"latitude\":52.522,\"longitude\":13.405,\"categories\":[{\"id\":5}]}]}}");
                }
                // Only detail loads are put in requests. Their answer adds external_id and
                // contact, which produce the complaint and phone rows the test waits for.
                if (request.getPath().startsWith("/ps/pois/post.json") && body.contains("name=\"poiid\"")) {
                    requests.add(request);
                    return ok(LIST + "\"pois\":[{\"id\":4711,\"external_id\":\"mdm-8a1b\",\"name\":{\"de\":\"Tankstelle Mitte\",\"en\":\"Tankstelle Mitte\"},"
                            + "\"latitude\":52.522,\"longitude\":13.405,\"categories\":[{\"id\":5}],\"contact\":{\"tel\":\"030 1234\"}}]}}");
                }
                // Any other POI query finds nothing: the same header with total 0 and an empty
                // array.
                if (request.getPath().startsWith("/ps/pois/post.json")) {
                    return ok(LIST.replace("\"total\":1", "\"total\":0") + "\"pois\":[]}}");
                }
                if (request.getPath().startsWith("/ps/categories.json") && body.contains("name=\"catid\"")) {
                    return ok(LIST + "\"categories\":[{\"id\":5,\"name\":{\"de\":\"Tankstelle\",\"en\":\"Petrol station\"}}]}}");
                }
                // Requests not matched above, such as login, get LoginServer's own answers.
                return super.dispatch(request);
            }
        };
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        // Starts with no tile left pending by an earlier test, so that none holds back this test's
        // tile loads.
        PoiUpdater.PendingTiles.clear();
        POIbaseMainActivity activity = (POIbaseMainActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
        InfoBubble bubble = null;
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
        // round so posted UI work runs. The loop can also end with the bubble cached but not
        // shown; the assertion only checks that it is present.
        for (int i = 0; i < 100 && (bubble == null || !bubble.shown); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            bubble = CacheManager.mapLayerCache.getLayer(4711);
        }
        assertNotNull(bubble);

        // The tap goes to the map fragment's view, as a finger's would, rather than calling the
        // marker's handler.
        tap(activity.mapFragment.getView(), middleOf(activity, bubble.marker));

        // The request taken is the detail load, because only those are added to requests.
        RecordedRequest details = server.take("/ps/pois/post.json");
        String sent = details.getBody().readUtf8();
        // Matches the exact multipart part: Content-Length 4 is the byte length of "4711", and 3
        // that of "all" below.
        assertTrue(sent, sent.contains("name=\"poiid\"\r\nContent-Length: 4\r\n\r\n4711\r\n"));
        assertTrue(sent, sent.contains("name=\"attributes\"\r\nContent-Length: 3\r\n\r\nall\r\n"));
        PoiInfoFragment panel = (PoiInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
        LinearLayout rows = (LinearLayout) panel.getView().findViewById(R.id.poiInfoTextContent);
        // waitForRow gives null if the row never appears, so both rows must be shown before any
        // click.
        TextView complaint = waitForRow(rows, "MTS Beschwerde verfassen");
        TextView phone = waitForRow(rows, "Phone: 030 1234");
        // The phone row starts a dial intent that carries the number unchanged, space included.
        phone.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:030 1234", dial.getData().toString());

        complaint.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PetrolComplaint.class.getName(), next.getComponent().getClassName());
        // The station id expected is the part of external_id after its "mdm-" prefix.
        assertEquals("8a1b", next.getStringExtra("stationId"));
    }

    /**
     * From the map: a user's new mobile camera (New POI, its category) opens in the panel for
     * editing; saved, the panel's action reports it at the map's centre, and the stand-in server keeps
     * it: the panel then shows it as the server returns it.
     */
    @Test
    public void aNewCameraFromTheMapsButtonIsReportedAndComesBackFromTheServer() throws Exception {
        Start device = new Start();
        device.prepareDevice();
        Start.pointServerAtThisMachine();
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        device.launch(new Intent(RuntimeEnvironment.getApplication(), POIbaseMainActivity.class));
        // Each step is an id name, a visible text, or an entry with '='; device.click handles all
        // three. For a step that names no id, getIdentifier gives 0 and no view is found, so the
        // shown-check passes and only the click is done.
        for (String step : ("buttonOptions,Login data,email=driver@example.org,password=secret123,email_sign_in_button,BACK,"
                + "btn_newpoi,Speed cameras,Mobile speed cameras,edit_save,poiInfoAction,do_report,button_confirm").split(",")) {
            device.await();
            View view = device.top().findViewById(device.top().getResources().getIdentifier(step, "id", device.top().getPackageName()));
            assertTrue(step + " shows", view == null || view.isShown());
            device.click(step);
        }
        // One more await, so the report's answer and its toast are handled after the last click.
        device.await();

        assertEquals("Speed camera successfully reported", ShadowToast.getTextOfLatestToast());
        PoiInfoFragment panel = PoibaseApp.instance.getPoiPanel();
        // A positive id shows the panel holds the POI as the server returned it, not the unsaved
        // one.
        assertTrue("the server's id", panel.getPoi().poiId > 0);
        assertNotNull(waitForRow((LinearLayout) panel.getView().findViewById(R.id.poiInfoTextContent), "52.52 / 13.4"));
        assertEquals("Mobile speed cameras", ((TextView) panel.getView().findViewById(R.id.poiInfoTitle)).getText().toString());
    }

    /** The screen point in the middle of the marker's icon. */
    static PointF middleOf(POIbaseMainActivity activity, MapMarker marker) throws Exception {
        // geoToPixel is looked up as a declared method and made accessible, so the test can call
        // it whatever its access.
        Method geoToPixel = Map.class.getDeclaredMethod("geoToPixel", GeoCoordinate.class);
        geoToPixel.setAccessible(true);
        PointF at = (PointF) geoToPixel.invoke(activity.map, marker.getCoordinate());
        float w = marker.getIcon().getWidth();
        float h = marker.getIcon().getHeight();
        // Without an anchor point, the icon is taken as anchored at its bottom centre. Example: a
        // 40x60 icon at pixel (200, 300) has its top-left corner at (180, 240), so the result is
        // (200, 270).
        PointF anchor = marker.getAnchorPoint() != null ? marker.getAnchorPoint() : new PointF(w / 2, h);
        return new PointF(at.x - anchor.x + w / 2, at.y - anchor.y + h / 2);
    }

    /** A finger's single tap on the view at p, as the touch screen delivers it. */
    static void tap(View view, PointF p) {
        // Both events share one down time; the up comes 50 ms later, a short press with no meta
        // keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Moves the main looper's clock on by 500 ms, so work the tap posts with a delay also runs
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits until the detail rows hold one with this text (the details load in the background). */
    static TextView waitForRow(LinearLayout rows, String text) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds, idling the looper each round so rows built
        // from the loaded details are added. The text must match exactly, and every row must be a
        // TextView or the cast fails. Returns null on timeout.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int r = 0; r < rows.getChildCount(); r++) {
                TextView row = (TextView) rows.getChildAt(r);
                if (row.getText().toString().equals(text)) {
                    return row;
                }
            }
            Thread.sleep(25);
        }
        return null;
    }
}
