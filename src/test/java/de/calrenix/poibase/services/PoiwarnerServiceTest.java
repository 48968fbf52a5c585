/*
 * Runs the background warner service under Robolectric against an HTTPS mock POI server and checks
 * its warnings end to end. setUp starts the server, prepares the device, forces the German voice
 * and initialises the map engine. It then lets PoibaseApp start the service and drives the
 * recorded start intent through create and startCommand. Tests seed the caches with cameraAt, feed
 * positions with drive and wait for the updater with settle, then read the active warnings, the
 * clip track, the overlay widget and notification 112863528. Much of this state is static, so
 * tearDown resets it.
 */
package de.calrenix.poibase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.core.app.NotificationCompat;

import app.destinations.TtsPlayer;
import app.poi.core.model.Poi;
import app.poi.model.BaseUrlResolver;
import app.poi.model.Category;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.SpeedcamUpdater;
import app.settings.WarningManager;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.PositioningManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import start.PoiServer;
import start.Start;

/**
 * The background warner: the foreground service takes the device's positions, and a speed camera
 * ahead in its caches is announced (R.raw clips), shown in the overlay widget and on the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiwarnerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private ServiceController<PoiwarnerService> controller;
    /**
     * The body returned for the camera query; it is volatile because MockWebServer's dispatcher
     * runs on its own thread while the test thread sets it, and null turns every request into a
     * 404.
     */
    private volatile String speedcams = null;
    /**
     * Holds the flag's value from before setUp so that tearDown can restore it.
     */
    private boolean english;

    @Before
    public void setUp() throws Exception {
        server = PoiServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only paths starting with /ps/pois/post.json get the scripted body, and only once
                // speedcams is set; anything else the app sends gets 404.
                if (speedcams != null && request.getPath().startsWith("/ps/pois/post.json")) {
                    return new MockResponse().setBody(speedcams);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        new Start().prepareDevice();
        AppSettings.setLicenseAccepted(app, true);
        // Allows the service to add its overlay widget, which the first test checks.
        ShadowSettings.setCanDrawOverlays(true);
        // German voice: the warning is put together from the recorded R.raw clips.
        english = AppSettings.secondaryFlag134217728.isSet();
        AppSettings.secondaryFlag134217728.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        MapEngine.getInstance().init(PoibaseApp.buildEngineContext(app), null);

        PoibaseApp.instance.startBackgroundService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PoiwarnerService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the service on startService, so the recorded intent is handed
        // to buildService and the service gets the extras PoibaseApp set; startCommand passes
        // flags 0 and start id 1.
        controller = Robolectric.buildService(PoiwarnerService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.shutdown();
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        PoiServerClient.instance.connectionState.set(0);
        PoiServerClient.downVotedPoiId = -1;
        SpeedcamUpdater.speedcamCache.clear();
        SpeedcamUpdater.LastUpdate.lastCheckTime = 0;
        SpeedcamUpdater.notifier = new app.destinations.SpeedCamNotifier();
        CacheManager.routeCache.clear();
        // Removes the category that cameraAt adds under 9001.
        CacheManager.poiCache.pois.remove(9001);
        PoiwarnerService.resetBounds();
        // A fresh WarningManager drops active warnings left over from the last test.
        PoiwarnerService.soundPlayer = new WarningManager();
        PoiwarnerService.lastLocation = null;
        TtsPlayer.playing = false;
        TtsPlayer.track = null;
        PoibaseApp.serviceRunning = false;
        PoibaseApp.backgroundIntent = null;
        AppSettings.secondaryFlag134217728.set(english, AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.smartwatch.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.setLicenseAccepted(app, false);
    }

    /** The device reports a fix; the warner takes at most one position every 800 ms. */
    private static void drive(double lat, double lon, double heading, double metresPerSecond) {
        // Advancing a full second before each feed keeps consecutive positions more than 800 ms
        // apart, so none is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PositioningManager.getInstance().feedPosition(
                new GeoPosition(new GeoCoordinate(lat, lon), heading, metresPerSecond, 5));
    }

    /** Waits for the warner's updater thread, then runs what it posted to the main thread. */
    private static void settle() throws InterruptedException {
        // SpeedcamUpdater is a Thread subclass, so updater threads are found among all live
        // threads and each is joined for up to 30 s; the looper is idled even if one is still
        // running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SpeedcamUpdater) {
                thread.join(30000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera of a named category at this place, in the warner's caches, its area loaded. */
    private static void cameraAt(int id, double lat, double lon) {
        Category category = new Category();
        category.poiId = 9001;
        category.name = "Radar";
        // The category goes into the POI cache under 9001 so that the camera's category id
        // resolves to a named category.
        CacheManager.poiCache.putPoi(category);
        Poi cam = new Poi();
        cam.poiId = id;
        cam.latitude = lat;
        cam.longitude = lon;
        cam.categoryIds.add(9001);
        // The camera is put into both the speed-camera cache and the route cache.
        SpeedcamUpdater.speedcamCache.insertItem(cam);
        CacheManager.routeCache.addPoi(cam);
        // These bounds contain every position the tests drive through, so the camera's area counts
        // as loaded; the reload test does not call this, and tearDown resets the bounds.
        PoiwarnerService.bounds = new LatLngBounds(new LatLng(52.0, 13.0), new LatLng(53.0, 14.0));
        // The last check is stamped with the current time, as though the cache had just been
        // filled.
        SpeedcamUpdater.LastUpdate.lastCheckTime = SystemClock.elapsedRealtime();
    }

    @Test
    public void aCameraAheadIsAnnouncedShownInTheOverlayAndSentToTheWatch() throws Exception {
        AppSettings.smartwatch.set(true, AppSettings.SaveMode.SET_AND_SAVE);
        // The camera lies 0.0009° of latitude, about 100 m, north of the start, so driving north
        // at 20 m/s puts it ahead.
        cameraAt(4711, 52.5219, 13.40);

        drive(52.5210, 13.40, 0, 20);
        settle();
        // The track may be set after settle returns, so this waits up to 250 rounds of 20 ms, five
        // seconds in all.
        for (int i = 0; i < 250 && TtsPlayer.track == null; i++) {
            Thread.sleep(20);
        }

        assertNotNull("the R.raw warning clips play", TtsPlayer.track);
        View warning = PoiwarnerService.overlayWidget.findViewById(R.id.layout_warning);
        assertEquals(View.VISIBLE, PoiwarnerService.overlayWidget.getVisibility());
        assertEquals(View.VISIBLE, warning.getVisibility());
        Notification watch = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(112863528);
        assertNotNull(watch);
        // The watch notification's first wearable action takes a voice reply under the key
        // extra_voice_reply.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(watch).getActions().get(0);
        assertEquals("extra_voice_reply", reply.getRemoteInputs()[0].getResultKey());

        // Past the camera, once no warning has come for five seconds, the watch's notification goes.
        for (int i = 1; i <= 7; i++) {
            // Every step lies north of the camera, from 52.5221 on, and each adds one second
            // through drive, so seven steps pass more than five seconds without a warning.
            drive(52.5219 + i * 0.0002, 13.40, 0, 20);
            settle();
        }
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112863528));
    }

    @Test
    public void noWarningForACameraBehindTheCarOrOneTheDriverJustDownVoted() throws Exception {
        cameraAt(4711, 52.5219, 13.40);

        // Driving south, away from the camera.
        drive(52.5210, 13.40, 180, 20);
        settle();
        assertTrue(PoiwarnerService.soundPlayer.getActiveWarnings().isEmpty());

        // Driving towards it, but the driver has just voted it away.
        PoiServerClient.downVotedPoiId = 4711;
        drive(52.5211, 13.40, 0, 20);
        settle();
        assertTrue(PoiwarnerService.soundPlayer.getActiveWarnings().isEmpty());
        assertFalse(TtsPlayer.playing);

        // Any other camera ahead warns again.
        PoiServerClient.downVotedPoiId = 1;
        // 1 matches no camera here, so 4711 becomes the first active warning.
        drive(52.5212, 13.40, 0, 20);
        settle();
        assertEquals(4711, PoiwarnerService.soundPlayer.getActiveWarnings().get(0).poiId);
    }

    @Test
    public void leavingTheLoadedAreaReloadsTheCamerasAroundThePositionFromTheServer() throws Exception {
        // A session with the POI server is open.
        PoiServerClient.instance.sessionParamName = "sid";
        PoiServerClient.instance.sessionId = "s1";
        PoiServerClient.instance.connectionState.set(2);
        // The scripted reply holds one camera, id 815, in category 9001 at the spot cameraAt uses
        // elsewhere.
        speedcams = "{\"list\":{\"total\":1,\"limit\":5000,\"offset\":0,\"current_datetime\":\"2026-12-14T10:00:00+0000\","
                + "\"pois\":[{\"id\":815,\"longitude\":13.40,\"latitude\":52.5219,\"categories\":[{\"id\":9001}]}]}}";

        // Without cameraAt the bounds stay reset, so this first position lies outside any loaded
        // area and sets off a reload.
        drive(52.5210, 13.40, 0, 20);
        settle();

        RecordedRequest query = server.takeRequest(5, TimeUnit.SECONDS);
        // Other requests, such as those the app sends on start, are skipped; each wait lasts up to
        // five seconds, and a null ends the loop and fails the next assertion.
        while (query != null && !query.getPath().startsWith("/ps/pois/post.json")) {
            query = server.takeRequest(5, TimeUnit.SECONDS);
        }
        assertNotNull(query);
        String body = query.getBody().readUtf8();
        assertTrue(body, body.contains("speedcams"));
        // After the reload the bounds cover the driven position, and findCachedSpeedcam(13.40)
        // returns camera 815 from the server's reply.
        assertTrue(PoiwarnerService.bounds.contains(new LatLng(52.5210, 13.40)));
        assertNotNull(SpeedcamUpdater.findCachedSpeedcam(13.40));
        assertEquals(815, SpeedcamUpdater.findCachedSpeedcam(13.40).poiId);
    }
}
