/*
 * Drives the activity-recognition autostart through its entry points: a serialised recognition
 * result handed to the intent service, boot and Bluetooth broadcasts dispatched to the manifest's
 * receivers, and on/off intents sent to AutoStartReceiver. Each test reads what the app did from
 * Robolectric's record of started activities and stopped services, from toasts and from
 * notification 55. The service and PoibaseApp keep static state that outlives a test, so tearDown
 * resets it and setUp accepts the licence before each test.
 */
package de.calrenix.poibase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.settings.AppSettings;
import app.settings.AutoStartReceiver;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CockpitActivity;

import campingplus.poibase.de.R;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Autostart: activity recognition reports driving, and the app starts the warner (here, unpaid:
 * the cockpit); the agent's notification switches recognition and the background warner.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppSettings.setLicenseAccepted(app, true);
    }

    @After
    public void tearDown() {
        // These static fields survive between tests in the same JVM, so a warner started or a
        // confidence read in one test would otherwise carry into the next.
        ActivityRecognitionIntentService.startRequested = false;
        ActivityRecognitionIntentService.autostartConfidence = -1;
        ActivityRecognitionIntentService.lastDrivingTime = 0;
        PoibaseApp.serviceRunning = false;
        PoibaseApp.backgroundIntent = null;
        AppSettings.setLicenseAccepted(app, false);
    }

    /** Google Play services delivers a recognised activity to the service. */
    private static void recognised(int type, int confidence) {
        Intent intent = new Intent();
        // The result is serialised to bytes under the extra key the Play services library uses for
        // it, so the service runs its own extraction path.
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                SafeParcelableSerializer.serializeToBytes(result));
        // Builds, creates and runs the IntentService synchronously on the test thread; idling the
        // main looper afterwards lets later assertions see work the service posted there.
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android hands a broadcast to the manifest's enabled receivers; one from another app only to exported ones. */
    private void broadcast(Intent intent, boolean fromAnotherApp) throws Exception {
        // Receivers are looked up from the manifest rather than called directly, so a test also
        // covers whether one is declared and enabled for the action; each match is built by
        // reflection through its no-argument constructor.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // A broadcast from another app reaches only receivers marked exported, while the app's
            // own reaches all of them; the Bluetooth test passes true.
            if (receiver.activityInfo.exported || !fromAnotherApp) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Option 403 (pro only) stores the autostart mode and applies it. */
    private void autostartMode(int mode) {
        // commit writes synchronously, so updateAutostart reads the new mode straight away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_autostart_mode", mode).commit();
        ActivityRecognitionIntentService.updateAutostart(null, app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        // Pops the next recorded activity start, so each call consumes one; null means nothing was
        // started since the last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drivingRecognisedWithEnoughConfidenceOpensTheCockpitForAnUnpaidUser() {
        // Uses the default confidence setting, under which 80 counts as driving, as the assertions
        // below show.
        recognised(DetectedActivity.IN_VEHICLE, 80);

        Intent next = nextActivity();
        assertNotNull(next);
        assertEquals(CockpitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showApp", false));
        assertFalse("the unpaid start is not a self-started warner", ActivityRecognitionIntentService.startRequested);
    }

    @Test
    public void theConfidenceSettingAndOtherActivitiesAreRespected() {
        // With 75 as the setting, the steps below show that 74 is rejected and 75 accepted, so the
        // comparison is inclusive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_autostart_confidence", 75).commit();

        recognised(DetectedActivity.IN_VEHICLE, 74);
        recognised(DetectedActivity.ON_FOOT, 100);
        // Neither low-confidence driving nor walking at full confidence started anything.
        assertNull(nextActivity());

        recognised(DetectedActivity.IN_VEHICLE, 75);
        assertNotNull(nextActivity());

        // A warner the recognition started itself stops after three minutes without driving.
        PoibaseApp.instance.startBackgroundService();
        // Drops the recorded start of the warner so the record holds only what happens next.
        shadowOf(app).clearStartedServices();
        // Marks the warner as one the recognition started itself, the case the timeout covers.
        ActivityRecognitionIntentService.startRequested = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        recognised(DetectedActivity.ON_FOOT, 90);
        assertTrue(PoibaseApp.serviceRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        recognised(DetectedActivity.ON_FOOT, 90);
        // After two more minutes, four in total, the next walking result finds the warner stopped
        // and the stop recorded for PoiwarnerService.
        assertFalse(PoibaseApp.serviceRunning);
        assertEquals(PoiwarnerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theAgentNotificationSwitchesRecognitionAndTheBackgroundWarner() {
        // The warner runs first, so the recognition switch below can be shown to leave it running.
        PoibaseApp.instance.startBackgroundService();

        // Each on/off intent goes straight to a new receiver instance: SET_ON_OFF switches
        // recognition, SET_BG_ON_OFF the background warner.
        Intent recognitionOff = new Intent("POIbaseAgent_onoff").setClass(app, AutoStartReceiver.class).putExtra("SET_ON_OFF", 0);
        new AutoStartReceiver().onReceive(app, recognitionOff);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.deactivated)));
        // The agent's notification now offers to switch recognition on again.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(55));
        assertTrue(PoibaseApp.serviceRunning);

        Intent warnerOff = new Intent("POIbaseAgent_onoff").setClass(app, AutoStartReceiver.class).putExtra("SET_BG_ON_OFF", 0);
        new AutoStartReceiver().onReceive(app, warnerOff);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PoibaseApp.serviceRunning);
        // Switching the warner off both clears serviceRunning and records a stop of
        // PoiwarnerService.
        assertEquals(PoiwarnerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Intent on = new Intent("POIbaseAgent_onoff").setClass(app, AutoStartReceiver.class).putExtra("SET_BG_ON_OFF", 1);
        new AutoStartReceiver().onReceive(app, on);
        // Switching it back on without a paid licence opens the cockpit rather than the service,
        // as the driving autostart does.
        assertEquals(CockpitActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aBootWithAutostartOffShowsNothingAndOneWithTheStartAgentStartsIt() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no autostart mode stored, a boot broadcast produces neither a toast nor
        // notification 55.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), false);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(notifications).getNotification(55));

        autostartMode(1);
        // Toasts and notifications are cleared so that what follows comes only from the second
        // boot.
        ShadowToast.reset();
        notifications.cancelAll();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.activated)));
        // From target 31 on, Android 12 refuses a PendingIntent without a mutability flag.
        PendingIntent tap = shadowOf(notifications).getNotification(55).contentIntent;
        // Masking with both flags accepts either one; a target below Android 12 passes without
        // them.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S
                || (shadowOf(tap).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
    }

    @Test
    public void inBluetoothModeOnlyTheCarKitStartsTheWarner() throws Exception {
        // The stored address must equal the one the connect broadcast carries below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_bluetooth_adress", "00:11:22:33:44:55").commit();
        autostartMode(1);
        // Mode 1 is applied before mode 3, so the switch has an earlier registration to undo,
        // which the next step checks.
        autostartMode(3);

        // Driving without the car kit: the start agent's recognition is no longer registered.
        Awareness.feedActivity(app, new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextActivity());

        // The car kit connects; the Bluetooth process broadcasts it.
        BluetoothDevice carKit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Sent as from another app, so only an exported receiver gets it; the cockpit opening
        // shows one did.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carKit), true);
        assertEquals(CockpitActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
