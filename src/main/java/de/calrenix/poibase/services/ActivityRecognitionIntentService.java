/*
 * Turns activity-recognition results into automatic starts and stops of the app's background
 * service, and registers or unregisters the source of those results. On Android versions before O
 * the updates arrive as service intents in onHandleWork. From O on they go as broadcasts to
 * MyFenceReceiver: from VANILLA_ICE_CREAM on through an Awareness fence, below it as plain
 * activity updates. Both paths end in handleActivityResult, which checks the top activity against
 * a confidence threshold and then starts or stops the service. The static fields carry the state
 * shared across these calls, and setRecognitionEnabled clears startRequested after each
 * reconfiguration.
 */
package de.calrenix.poibase.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.OverlayWidget;
import app.settings.AppSettings;
import app.settings.WakefulIntentService;

import java.util.ArrayList;

/**
 * Empfaengt die Events von der ActivityRecognition-API.
 * Eine Aktion wird nur dann gestartet, wenn der Service nicht laeuft.
 *
 */
public class ActivityRecognitionIntentService extends WakefulIntentService {
    /**
     * Elapsed-realtime timestamp of the last accepted in-vehicle result; the stop check measures
     * the gap from it.
     */
    public static long lastDrivingTime = 0;
    /**
     * True only after startRecognition itself launched the background service, so that only such a
     * self-started service is stopped again when driving ends.
     */
    public static boolean startRequested = false;
    /**
     * Minimum confidence for acting on a result; -1 means not yet read, so the preference is
     * loaded on first use and then kept in this static field.
     */
    public static int autostartConfidence = -1;

    public ActivityRecognitionIntentService() {
        super("DrivingRecognition");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to redeliver the last intent if the process dies before the work is
        // finished.
        return START_REDELIVER_INTENT ;
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Intents without recognition data are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handleActivityResult(this, result);
        }
    }

    public static void handleActivityResult(Context c, ActivityRecognitionResult result) {
        if (result == null) {
            return;
        }

        // Only the first entry of the probable-activity list is used; the library orders that list
        // by probability, highest first.
        DetectedActivity activity = result.getProbableActivities().get(0);
        int confidence = activity.getConfidence();
        int type = activity.getType();

        // While the app is running, every result is reported to in-app listeners, even a
        // low-confidence one, because this happens before the threshold check.
        if (PoibaseApp.instance.appStarted) {
            Intent intent = new Intent("ActivityDetected");
            intent.putExtra("activity_type", type);
            intent.putExtra("confidence", confidence);
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
        }

        // Defaults to 60 when the preference is absent.
        if (autostartConfidence == -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
            autostartConfidence = sp.getInt("key_autostart_confidence", 60);
        }

        // Example: with the default threshold 60, a result at 55 returns here, so it neither
        // refreshes lastDrivingTime nor can stop the service.
        if (confidence < autostartConfidence) {
            return;
        }

        // Typ 0: im Fahrzeug
        if (type == 0) {
            // Refreshed on every confident vehicle result, even when nothing is started, which
            // keeps a self-started service from being stopped.
            lastDrivingTime = SystemClock.elapsedRealtime();
            // Starts only when no start is pending, the service is not running and the app is not
            // open; startRequested then blocks repeated starts from the following results.
            if (startRequested == false && PoibaseApp.serviceRunning == false && PoibaseApp.instance.appStarted == false) {
                // Hier ueber neuen Intent starten, NUR 1x
                startRecognition();
            }
            return;
        }

        // Reached only for confident non-vehicle results, and only a service started by
        // startRecognition is stopped. Example: a vehicle result at 1,000,000 ms and a walking
        // result at 1,200,000 ms give a gap of 200,000 ms, above the 180,000 ms limit, so the
        // service stops.
        if (type != 0 && startRequested == true) {
            // Nur wenn wir es selber initiiert haben
            if (SystemClock.elapsedRealtime() - lastDrivingTime > 3 * 60 * 1000) {
                // Stoppen dann, wenn Fahrzeug nach 3 Minuten noch immer nicht erkannt worden ist.
                PoibaseApp.instance.stopBackgroundService();
            }
            return;
        }
    }

    /*
     * Autostart einschalten / ausschalten
     */
    @SuppressWarnings("deprecation")
    public static void setRecognitionEnabled(boolean enable, Context context, final Handler handler) {
        // Reloads settings so autostartMode reflects the stored values; with a null context the
        // values already in memory are used.
        if (context != null)
            AppSettings.loadSettings(context, false);

        // The PendingIntent is rebuilt on each call with the same target, request code 0 and
        // FLAG_UPDATE_CURRENT, so the one passed to removeRecognition matches the one registered
        // earlier.
        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(PoibaseApp.instance.getApplicationContext(), ActivityRecognitionIntentService.class);
            pendingIntent = PendingIntent.getService(PoibaseApp.instance.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            Intent intent = new Intent(PoibaseApp.instance.getApplicationContext(), MyFenceReceiver.class);
            intent.setAction("de.calrenix.poibase.myFence");
            // From O on, results go as broadcasts to MyFenceReceiver, which handles both fence
            // events and direct recognition results.
            pendingIntent = PendingIntent.getBroadcast(PoibaseApp.instance.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String text = "POIbase " + PoibaseApp.instance.getString(R.string.startagent);
        // Autostart ueber Bluetooth: die Erkennung wird abgemeldet
        if (AppSettings.autostartMode == 3) {
            // In Bluetooth mode recognition is removed whatever enable says, and the toast still
            // reports the agent as activated.
            removeRecognition(pendingIntent);
            text += " (Bluetooth): <font color=#1f9433><b>" + PoibaseApp.instance.getString(R.string.activated) + "</b></font>";
        } else {
            if (enable) {
                // Starten
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    FenceClient client = Awareness.getFenceClient(PoibaseApp.instance.getApplicationContext());
                    // The fences for activity types 0 through 3 are combined by OR, so the
                    // combined fence is true while any one of them is detected.
                    AwarenessFence fenceActivity = DetectedActivityFence.during(new int[]{0});
                    AwarenessFence fenceActivity2 = DetectedActivityFence.during(new int[]{2});
                    AwarenessFence fenceActivity3 = DetectedActivityFence.during(new int[]{3});
                    AwarenessFence fenceActivity4 = DetectedActivityFence.during(new int[]{1});
                    AwarenessFence[] activityFences = {fenceActivity, fenceActivity2, fenceActivity3, fenceActivity4};
                    ArrayList<AwarenessFence> orFences = new ArrayList<AwarenessFence>(activityFences.length);
                    for (AwarenessFence fence : activityFences) {
                        orFences.add(fence);
                    }
                    AwarenessFence anyActivity = AwarenessFence.or(orFences);
                    final String FENCE_KEY = "poibase.drivingFence";
                    // Registers the combined fence under FENCE_KEY; the removal below drops it by
                    // the same key.
                    FenceUpdateRequest fenceRequest = new FenceUpdateRequest.Builder().addFence(FENCE_KEY, anyActivity, pendingIntent).build();

                    // Registration is asynchronous and both outcomes are ignored, so the toast
                    // below reports activated even if the request fails.
                    Task<Void> fenceStatus = client.updateFences(fenceRequest);
                    fenceStatus.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Fehler werden ignoriert
                        }
                    });
                    fenceStatus.addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object result) {
                        }
                    });
                } else {
                    ActivityRecognitionClient g = ActivityRecognition.getClient(PoibaseApp.instance.getApplicationContext());
                    // Requests updates at a 30000 ms detection interval, about every 30 seconds.
                    g.requestActivityUpdates(30000l, pendingIntent);
                }
                text += " <font color=#1f9433><b>"
                        + PoibaseApp.instance.getString(R.string.activated) + "</b></font>";
                PoibaseApp.showAgentNotification(false);
            } else {
                // Beenden
                removeRecognition(pendingIntent);
                text += " <b>" + PoibaseApp.instance.getString(R.string.deactivated) + "</b>";
                PoibaseApp.showAgentNotification(true);
            }
        }

        final String finalStatusText = text;
        Handler useHandler = handler;
        // Without a handler, one is created on the calling thread's Looper, so callers passing
        // null must be on a thread that has one.
        if (handler == null)
            useHandler = new Handler();

        useHandler.post(new Runnable() {
            @Override
            public void run() {
                // Html.fromHtml renders the font tags, so the status word appears coloured or bold
                // in the toast.
                Toast.makeText(PoibaseApp.instance, Html.fromHtml(finalStatusText), Toast.LENGTH_LONG).show();
            }
        });

        // The self-start flag is cleared after every reconfiguration, so a later non-vehicle
        // result will not stop a service that was started before.
        startRequested = false;
    }

    /** Meldet den Fence bzw. die Activity-Updates wieder ab. */
    private static void removeRecognition(PendingIntent pendingIntent) {
        // Mirrors the registration branch: the fence is removed by its key alone, while plain
        // updates are removed by matching the PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            FenceClient client = Awareness.getFenceClient(PoibaseApp.instance.getApplicationContext());
            final String FENCE_KEY = "poibase.drivingFence";
            FenceUpdateRequest fenceRequest = new FenceUpdateRequest.Builder().removeFence(FENCE_KEY).build();

            Task<Void> fenceStatus = client.updateFences(fenceRequest);
            fenceStatus.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Fehler werden ignoriert
                }
            });
            fenceStatus.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                }
            });
        } else {
            ActivityRecognitionClient g = ActivityRecognition.getClient(PoibaseApp.instance.getApplicationContext());
            g.removeActivityUpdates(pendingIntent);
        }
    }

    /**
     * Called from handleActivityResult on a confident vehicle result; app data is initialized
     * first because the app is not open at that point.
     */
    public static void startRecognition() {
        // Interne Daten initialisieren
        PoibaseApp.instance.initializeApp(null, false);

        // Only with at least one toggle on is the service started and marked as self-started;
        // otherwise the cockpit overlay opens and startRequested stays false.
        if (PoibaseApp.instance.isAnyToggleOn() == true) {
            startRequested = true;
            PoibaseApp.instance.startBackgroundService();
        } else
            OverlayWidget.openCockpit();
    }

    public static void updateAutostart(final Handler handler, Context context) {
        if (context != null)
            AppSettings.loadSettings(context, false);

        // Modes 0 and 3 deregister recognition and disable the autostart receiver; any other mode
        // registers recognition and enables it. DONT_KILL_APP keeps the app process running across
        // the component state change.
        if (AppSettings.autostartMode == 0 || AppSettings.autostartMode == 3) {
            setRecognitionEnabled(false, context, handler);

            ComponentName receiver = new ComponentName(PoibaseApp.instance, PoiwarnerAutostartReceiver.class);
            PackageManager pm = PoibaseApp.instance.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            setRecognitionEnabled(true, context, handler);

            ComponentName receiver = new ComponentName(PoibaseApp.instance, PoiwarnerAutostartReceiver.class);
            PackageManager pm = PoibaseApp.instance.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
};
