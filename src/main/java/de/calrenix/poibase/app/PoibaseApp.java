/*
 * Holds the process-wide state of the app and drives its start, background and foreground phases.
 * initializeApp runs once per process: it configures crash reporting, loads settings, prepares the
 * map disk cache, starts map engine initialisation, registers with ForegroundTracker, picks an
 * icon density bucket and fills the category cache from the POI database. ForegroundTracker then
 * calls onBackground and onForeground. onBackground uses queued StartRequests, the three
 * DataToggles and the settings to decide whether to start PoiwarnerService, ask the user, post a
 * notification or show a status toast. Other code shares state through the static instance and
 * fields, waits on two latches and fetches per-type export databases from the server.
 */
package de.calrenix.poibase.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.DiskCacheUtility;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.MapSettings;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.prefetcher.MapDataPrefetcher;
import com.jakewharton.processphoenix.ProcessPhoenix;

import app.locale.CipherUtils;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.BackgroundLoader;
import app.destinations.ConfirmDialog;
import app.destinations.ForegroundTracker;
import app.destinations.GeoUtils;
import app.destinations.LocaleHelper;
import app.destinations.NotificationChannels;
import app.destinations.RouteLayer;
import app.destinations.WarnerRouteManager;

import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.MapController;

import app.poi.model.BaseUrlResolver;
import app.poi.model.Category;
import app.poi.model.CategoryDao;
import app.poi.model.OfflinePois;
import app.poi.model.PoiDbHelper;
import app.poi.model.PoiServerClient;
import app.poi.model.ShowDownloadError;
import app.poi.model.ValueStore;

import app.settings.AppSettings;
import app.settings.AutoStartReceiver;
import app.settings.WarningManager;

import app.marker.PoiUpdater;

import poi.cache.CacheManager;
import poi.filter.CategoryFilter;

import de.calrenix.poibase.gui.PoiInfoFragment;
import de.calrenix.poibase.services.ActivityRecognitionIntentService;
import de.calrenix.poibase.services.PoiwarnerService;

import app.poi.core.crash.BuildInfo;
import app.poi.core.crash.CrashReporter;
import app.poi.core.crash.StartupTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * As a ForegroundTracker.StateObserver this object receives the onBackground and onForeground
 * callbacks once initializeApp has registered it.
 */
public class PoibaseApp extends Application implements ForegroundTracker.StateObserver {
    /**
     * Filled by requestBackgroundStart; onBackground takes only the head and discards the rest, so
     * only the oldest pending request takes effect.
     */
    public static Queue<StartRequest> pendingStartRequests = new LinkedList<>();

    /**
     * When true, onBackground skips both the pro dialog and the background-monitoring question.
     */
    public static boolean proMode;

    /**
     * Set to true by startBackgroundService and to false by stopBackgroundService; volatile so
     * other threads see the change.
     */
    public static volatile boolean serviceRunning;

    /**
     * Limits the LicenseInfoUpdate broadcast and the offline update check in
     * DataToggle.refreshState to at most once per process, across all three toggles.
     */
    public static boolean licenseInfoSent = false;

    /** Set while a screen waits for an activity result; the options screen clears it. */
    public static boolean resultPending = false;

    /**
     * Assigned in the constructor and again in onCreate and initializeApp; static helpers such as
     * buildEngineContext read resources through it, so they need the application object to exist.
     */
    public static PoibaseApp instance;

    /**
     * Stays Undefined until the first buildEngineContext call sets it from the purchase state;
     * later calls leave it unchanged.
     */
    public static AppMode appMode = AppMode.Undefined;

    /**
     * Non-null while the service runs from startBackgroundService; stopBackgroundService uses it
     * to release the wake lock and stop the service, then clears it, so a second stop does
     * nothing.
     */
    public static Intent backgroundIntent = null;

    /**
     * Set at the start of initializeApp, so every later call returns at once and the setup there
     * runs only once.
     */
    public boolean exceptionHandlerRegistered = false;

    /**
     * Counted down when map engine initialisation ends, successfully or not; awaitMapInit waits on
     * it. With a count of one and no reset, the first countDown frees all current and later
     * waiters, and further calls have no effect.
     */
    public CountDownLatch mapInitLatch = new CountDownLatch(1);

    /**
     * Released by releaseDataLatch; the single-count rule of mapInitLatch applies here too.
     */
    public CountDownLatch dataLoadLatch = new CountDownLatch(1);

    /**
     * Cleared when onBackground starts making its decision.
     */
    public boolean backgroundCheckPending = false;

    public volatile boolean appStarted = false;

    public PoiServerClient serverClient;

    public PoiUpdater poiUpdater;

    /**
     * Indices 0, 1 and 2 match the slots toDataIndex gives speed cameras, camping info and diesel,
     * and select the product key in getStateName.
     */
    public DataToggle speedCamsToggle = new DataToggle(0);

    public DataToggle campingToggle = new DataToggle(1);

    public DataToggle dieselToggle = new DataToggle(2);

    /**
     * Default value until initializeApp picks the bucket nearest to the screen size.
     */
    public String densityBucket = "hdpi";

    /**
     * Handle returned when this object registers with ForegroundTracker; onTerminate unregisters
     * through it.
     */
    public ForegroundTracker.Registration lifecycleHandle;

    /**
     * Dialog opened from onBackground; onForeground dismisses it and clears the field.
     */
    public AlertDialog dialog = null;

    /**
     * Created lazily by getPoiDatabase.
     */
    public PoiDbHelper poiDatabase = null;

    public PoiDbHelper exportDatabase = null;

    /**
     * One cached helper per toDataIndex slot, filled by openExportDatabase and emptied by
     * deleteExportDatabase.
     */
    public PoiDbHelper[] exportDatabases = {null, null, null, null};

    public PoiInfoFragment poiPanel = null;

    /**
     * Sets instance as soon as the process creates the application, before onCreate runs.
     */
    public PoibaseApp() {
        instance = this;
    }

    /**
     * Builds the map engine context with the app id, token and licence key for the current
     * purchase level: purchased navi first, then offline access, otherwise the free credentials.
     * Each branch also fixes appMode, but only while it is still Undefined, so the first call
     * decides the mode for the process. A null context falls back to the application instance, and
     * resources are always read from instance.
     */
    public static ApplicationContext buildEngineContext(Context context) {
        if (context == null)
            context = instance;
        ApplicationContext applicationContext = new ApplicationContext(context);
        if (AppUtils.isPurchased()) {
            if (appMode == AppMode.Undefined)
                appMode = AppMode.ProPlusNaviMode;
            applicationContext.setAppIdCode(instance.getResources().getString(R.string.appIDPRONavi),
                    instance.getResources().getString(R.string.appTokenPRONavi));
            applicationContext.setLicenseKey(instance.getResources().getString(R.string.licKPRONavi));
        } else if (AppUtils.isOfflineAccess()) {
            if (appMode == AppMode.Undefined)
                appMode = AppMode.ProPlusMode;
            applicationContext.setAppIdCode(instance.getResources().getString(R.string.appIDPRO),
                    instance.getResources().getString(R.string.appTokenPRO));
            applicationContext.setLicenseKey(instance.getResources().getString(R.string.licKPRO));
        } else {
            if (appMode == AppMode.Undefined)
                appMode = AppMode.FreeMode;
            applicationContext.setAppIdCode(instance.getResources().getString(R.string.appIDFree),
                    instance.getResources().getString(R.string.appTokenFree));
            // The free licence key is set only when its resource string is longer than one
            // character; otherwise the context gets no licence key.
            if (instance.getResources().getString(R.string.licKFree).length() > 1)
                applicationContext.setLicenseKey(instance.getResources().getString(R.string.licKFree));
        }
        // The map is centred on the last location known to the service, when there is one (a new
        // install has none).
        Location loc = PoiwarnerService.findLastLocation();
        if (loc != null)
            applicationContext.setMapCenter(loc.getLatitude(), loc.getLongitude());
        return applicationContext;
    }

    /**
     * Called before the premium page opens; like PremiumActivity.onPremiumClosed, nothing more happens.
     */
    public static void onPremiumRequested() {
    }

    public static void clearShutdownHooks() {
    }

    public static void clearStartupHooks() {
    }

    public static PoibaseApp getInstance() {
        return instance;
    }

    /**
     * A request is queued only when AppUtils.isCampingOrProAllowed() is false and, in addition,
     * either isVersionCodeTwo() is false or a toggle is on; in every other case it is dropped and
     * onBackground never sees it.
     */
    public static void requestBackgroundStart(StartRequest request) {
        if (!AppUtils.isCampingOrProAllowed() && (
                !AppUtils.isVersionCodeTwo() || getInstance().isAnyToggleOn()))
            pendingStartRequests.add(request);
    }

    /**
     * Posts or replaces the start-agent notification with id 55 unless the agent symbol is
     * switched off. With mute false it attaches SET_ON_OFF 0 and the shutdown texts; with mute
     * true it attaches 1 and the restart texts. Tapping it broadcasts POIbaseAgent_onoff to
     * AutoStartReceiver.
     */
    public static void showAgentNotification(boolean mute) {
        if (AppSettings.agentSymbolOff.get())
            return;
        Intent agentIntent = new Intent(getInstance().getApplicationContext(), AutoStartReceiver.class);
        String title = "";
        String text = "";
        if (!mute) {
            agentIntent.putExtra("SET_ON_OFF", 0);
            title = getInstance().getString(R.string.shutdown_startagent);
            text = getInstance().getString(R.string.until_next_poibasestart);
        } else {
            agentIntent.putExtra("SET_ON_OFF", 1);
            title = getInstance().getString(R.string.reatart_startagent);
            text = getInstance().getString(R.string.reactivates_startagent);
        }
        agentIntent.setAction("POIbaseAgent_onoff");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the latest mute value wins.
        PendingIntent contentIntent = PendingIntent.getBroadcast(getInstance().getApplicationContext(), 0, agentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 26 NotificationChannels builds the notification and the method returns here;
        // the builder below serves only older versions.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels mChannel = NotificationChannels.getInstance();
            Notification.Builder notification1 = mChannel.buildStartagentNotification(title, text, contentIntent);
            mChannel.getNotificationManager().notify(55, notification1.build());
            return;
        }
        Notification.Builder builder = (new Notification.Builder(getInstance().getApplicationContext())).setAutoCancel(false).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_settings_speedcam).setLargeIcon(BitmapFactory.decodeResource(getInstance().getResources(), R.drawable.ic_launcher));
        if (Build.VERSION.SDK_INT >= 21)
            builder.setCategory("status");
        // The muted variant gets minimum priority.
        if (mute) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        NotificationManager mNotificationManager = (NotificationManager)getInstance().getSystemService("notification");
        mNotificationManager.notify(55, builder.build());
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped with US English when LocaleHelper.applyLanguage returns true
        // and with German otherwise, before any resources are loaded.
        super.attachBaseContext(CipherUtils.wrapLocale(base, LocaleHelper.applyLanguage(base) ? Locale.US
                : Locale.GERMANY));
    }

    /**
     * Picks one outcome when the app goes to the background. Without search permission or an
     * accepted licence it only stops navigation. Without a map state it honours only a queued
     * forced start while a toggle is on. With no toggle on it may show the pro dialog. Otherwise a
     * queued request wins, then backgroundMonitoring 1, then autostart mode 3 with Bluetooth, then
     * a question dialog when monitoring is 0 and not pro, and finally the agent notification or
     * the status toast.
     */
    @Override
    public void onBackground() {
        if (!AccessRules.isSearchAllowed()) {
            GpsStatus.stopNavigation(false);
            return;
        }
        if (!AppSettings.isLicenseAccepted()) {
            GpsStatus.stopNavigation(false);
            return;
        }
        this.backgroundCheckPending = false;
        // No map state means there is no map screen. The queue is still consumed here, and
        // anything other than a forced start ends navigation.
        if (this.poiUpdater == null || this.poiUpdater.getMapState() == null) {
            boolean handled = false;
            if (isAnyToggleOn() && !pendingStartRequests.isEmpty()) {
                StartRequest request = pendingStartRequests.poll();
                pendingStartRequests.clear();
                if (request == StartRequest.force_BackgroundStart) {
                    startBackgroundService();
                    handled = true;
                }
            }
            if (!handled)
                GpsStatus.stopNavigation(false);
            return;
        }
        if (!isAnyToggleOn()) {
            // With no toggle on, navigation is stopped and the pro dialog is shown only for users
            // without offline access or pro mode whose regBackgroundHint is on; otherwise the
            // method returns without stopping anything.
            if (!AppUtils.isOfflineAccess() && !proMode && AppSettings.regBackgroundHint.get()) {
                GpsStatus.stopNavigation(false);
                this.dialog = AppUtils.showProDialog(this.poiUpdater.getMapState().getActivity(),
                        getString(R.string.str_poibaseapp_reg_background), false);
            }
            return;
        }
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A queued request takes priority over the settings below; force_NoBackgroundStart shows
        // the status toast without starting the service.
        if (!pendingStartRequests.isEmpty()) {
            StartRequest request = pendingStartRequests.poll();
            pendingStartRequests.clear();
            if (request == StartRequest.force_BackgroundStart) {
                startBackgroundService();
            } else {
                showStatusToast();
            }
        } else if (AppSettings.backgroundMonitoring == 1) {
            startBackgroundService();
        } else if (AppSettings.autostartMode == 3 && mBluetoothAdapter != null && (mBluetoothAdapter
                .getProfileConnectionState(1) == 2 || mBluetoothAdapter
                .getProfileConnectionState(2) == 2)) {
            // Autostart mode 3 starts the service when a Bluetooth adapter exists and either of
            // the two queried profiles reports connection state 2.
            startBackgroundService();
        } else if (AppSettings.backgroundMonitoring == 0 && !proMode) {
            // Asks the user. Ticking the don't-show box stores 2 for no or 1 for yes, and because
            // neither value is 0, this branch is not reached again.
            ConfirmDialog dlg = new ConfirmDialog(this, getString(R.string.background_monitoring), ConfirmDialog.DialogButtons.twoButtons);
            dlg.setDontShowText(getString(R.string.dont_show_any_more));
            dlg.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onNegative(Boolean dontShowAgain) {
                    GpsStatus.stopNavigation(false);
                    PoibaseApp.this.dialog = null;
                    if (dontShowAgain) {
                        AppSettings.backgroundMonitoring = 2;
                        AppSettings.saveBackgroundMonitoring(PoibaseApp.instance);
                    }
                    PoibaseApp.this.showStatusToast();
                }

                @Override
                public void onPositive(Boolean dontShowAgain) {
                    // The service starts only after the map engine has initialised. On failure
                    // only the error name is shown: the dialog field stays set and the don't-show
                    // choice is not stored.
                    MapEngine.getInstance().init(PoibaseApp.buildEngineContext(PoibaseApp.instance), new OnEngineInitListener() {
                        @Override
                        public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                            if (error == OnEngineInitListener.Error.NONE) {
                                PoibaseApp.this.startBackgroundService();
                                PoibaseApp.this.dialog = null;
                                if (dontShowAgain) {
                                    AppSettings.backgroundMonitoring = 1;
                                    AppSettings.saveBackgroundMonitoring(PoibaseApp.instance);
                                }
                            } else {
                                AppUtils.showMessageAsync("Error code: " + error.name());
                            }
                        }
                    });
                }
            };
            this.dialog = dlg.show();
        } else {
            // Fallback, reached for example with monitoring 2 or with mode 3 without Bluetooth.
            // Autostart modes other than 0 and 3 refresh activity-recognition autostart and post
            // the unmuted agent notification, while modes 0 and 3 show the status toast. Both
            // paths stop navigation.
            int autoStartMode = AppSettings.autostartMode;
            if (autoStartMode != 0 && autoStartMode != 3) {
                ActivityRecognitionIntentService.updateAutostart(null, this);
                GpsStatus.stopNavigation(false);
                showAgentNotification(false);
            } else {
                GpsStatus.stopNavigation(false);
                showStatusToast();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // getServerClient returns this copy, so it holds the client PoiServerClient.instance
        // referred to at onCreate.
        this.serverClient = PoiServerClient.instance;
    }

    public void onInitDone() {
    }

    /**
     * Frees map memory. With a live map its tiles are pruned, otherwise the updater switches to no
     * map; the service renderer is released in every case.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getPoiUpdater() != null)
            if (getPoiUpdater().getMapState() != null && getPoiUpdater().getMapState().getMap() != null) {
                getPoiUpdater().pruneTiles(getPoiUpdater().getMapState());
            } else {
                getPoiUpdater().switchMap((MapController)null);
            }
        PoiwarnerService.releaseMapRenderer();
    }

    /**
     * Unregisters the foreground observer and closes the two single database helpers.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (this.lifecycleHandle != null)
            this.lifecycleHandle.unregister();
        if (this.poiDatabase != null)
            this.poiDatabase.close();
        if (this.exportDatabase != null)
            this.exportDatabase.close();
    }

    /**
     * Shows a long, centred toast with the autostart state as a green yes or a bold no, using the
     * Bluetooth wording for mode 3. Unless backgroundMonitoring is 2, it adds a line saying
     * monitoring is not active. Example: mode 0 with monitoring 2 gives only the autostart line
     * ending in no.
     */
    public final void showStatusToast() {
        String triggerText = getString(R.string.startagent_active);
        if (AppSettings.autostartMode == 3)
            triggerText = getString(R.string.startagent_bluetooth_active);
        String outputText;
        if (AppSettings.autostartMode != 0) {
            outputText = triggerText + " <font color=#1f9433><b>" + getString(R.string.str_yes) + "</b></font>";
        } else {
            outputText = triggerText + " <b>" + getString(R.string.str_no) + "</b>";
        }
        if (AppSettings.backgroundMonitoring != 2)
            outputText = outputText + "\n" + getString(R.string.background_monitoring_activated) + " <b>" + getString(R.string.str_no) + "</b>";
        Toast toast = Toast.makeText(this, Html.fromHtml(outputText), Toast.LENGTH_LONG);
        // getView can return null; centring is then skipped.
        TextView v = toast.getView() != null ? (TextView)toast.getView().findViewById(android.R.id.message) : null;
        if (v != null)
            v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Does nothing unless backgroundIntent is set. Otherwise it drops one map engine reference if
     * any are held, releases the wake lock taken by a pre-26 wakeful start, stops the service and
     * clears the intent, then gives feedback and finally clears the service renderer and map.
     */
    public void stopBackgroundService() {
        if (backgroundIntent != null) {
            serviceRunning = false;
            int resRef = MapEngine.getInstance().getResourceReferenceCount();
            if (resRef > 0) {
                MapEngine.getInstance().onPause();
                --resRef;
                String refMessage = "reference counter MapEngine: " + resRef;
            }
            ActivityRecognitionIntentService.startRequested = false;
            WakefulBroadcastReceiver.completeWakefulIntent(backgroundIntent);
            stopService(backgroundIntent);
            backgroundIntent = null;
            // With the screen on, a toast is posted through new Handler(), which binds to the
            // calling thread's looper, so the caller must be on a looper thread. With the screen
            // off, the exit sound is spoken on a separate thread, and only when the warner is
            // enabled and background sound is on.
            if (AppUtils.isScreenOn()) {
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        String outputText = PoibaseApp.this.getString(R.string.background_monitoring_activated)
                                + " <font color=#1f9433><b>" + PoibaseApp.this.getString(R.string.str_no) + "</b></font>";
                        Toast toast = Toast.makeText(PoibaseApp.this, Html.fromHtml(outputText), Toast.LENGTH_LONG);
                        TextView v = toast.getView() != null ? (TextView)toast.getView().findViewById(android.R.id.message) : null;
                        if (v != null)
                            v.setGravity(Gravity.CENTER);
                        toast.show();
                    }
                });
            } else if (PoiwarnerService.enabled &&
                    AppSettings.backgroundSound.get()) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        (new WarningManager()).queueSpeech(R.raw.hgexit, (String)null);
                    }
                })).start();
            }
            // The renderer is stopped and detached before the static references are dropped; any
            // exception is only printed, so the stop still completes.
            try {
                if (PoiwarnerService.renderer != null) {
                    PoiwarnerService.renderer.stop();
                    PoiwarnerService.renderer.setMap(null);
                    PoiwarnerService.renderer = null;
                }
                PoiwarnerService.map = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a download type to its slot in exportDatabases: speed cameras 0, camping 1, diesel 2,
     * highway 3, and -1 for any other type.
     */
    public final int toDataIndex(OfflinePois.DownloadMode dataType) {
        int dataTypeIndex = -1;
        if (dataType == OfflinePois.DownloadMode.SPEEDCAMS) {
            dataTypeIndex = 0;
        } else if (dataType == OfflinePois.DownloadMode.CAMPINGINFO) {
            dataTypeIndex = 1;
        } else if (dataType == OfflinePois.DownloadMode.DIESEL) {
            dataTypeIndex = 2;
        } else if (dataType == OfflinePois.DownloadMode.HIGHWAY_POIS) {
            dataTypeIndex = 3;
        }
        return dataTypeIndex;
    }

    /**
     * Reuses an existing intent and resets the service's speed sample counter before each start.
     * From API 26 it starts a foreground service; before that, a wakeful start holds a wake lock
     * until stopBackgroundService completes the intent.
     */
    public void startBackgroundService() {
        if (backgroundIntent == null)
            backgroundIntent = new Intent(this, PoiwarnerService.class);
        serviceRunning = true;
        PoiwarnerService.speedSampleCount = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(backgroundIntent);
        } else {
            WakefulBroadcastReceiver.startWakefulService(this, backgroundIntent);
        }
    }

    /**
     * Creates the helper for PoiBaseDB on first use and returns its writable database on every
     * call.
     */
    public SQLiteDatabase getPoiDatabase() {
        if (this.poiDatabase == null)
            this.poiDatabase = new PoiDbHelper(this, "PoiBaseDB");
        return this.poiDatabase.getWritableDatabase();
    }

    public String getDensity() {
        return this.densityBucket;
    }

    public PoiServerClient getServerClient() {
        return this.serverClient;
    }

    public PoiUpdater getPoiUpdater() {
        return this.poiUpdater;
    }

    public PoiInfoFragment getPoiPanel() {
        return this.poiPanel;
    }

    public boolean isMapInitialized() {
        return MapEngine.isInitialized();
    }

    /**
     * True when any of the three toggles is enabled; the highway slot has no toggle.
     */
    public boolean isAnyToggleOn() {
        return (this.speedCamsToggle.isEnabled() || this.campingToggle
                .isEnabled() || this.dieselToggle.isEnabled());
    }

    public void releaseDataLatch() {
        this.dataLoadLatch.countDown();
    }

    /**
     * Resets the main database and, when it exists, the export helper; poiDatabase must already
     * exist, which getPoiDatabase ensures.
     */
    public void upgradeDatabases() {
        this.poiDatabase.resetDatabase(this.poiDatabase
                .getWritableDatabase());
        if (this.exportDatabase != null)
            this.exportDatabase.resetDatabase(this.exportDatabase
                    .getWritableDatabase());
    }

    /**
     * Sent through the local broadcast manager, so only receivers inside this process get it.
     */
    public void sendLicenseInfoUpdate() {
        Intent intent = new Intent("LicenseInfoUpdate");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void releaseMapLatch() {
        this.mapInitLatch.countDown();
    }

    /**
     * Returns the readable export database for one data type, downloading it on the first request
     * in the process. The slot's old file is deleted, the session is refreshed, and the zip is
     * fetched into the files dir, with one retry, and unpacked to the database path. On download
     * failure the loading dialog is hidden and ShowDownloadError is posted. The helper is created
     * in either case, so the caller gets whatever the path then holds.
     */
    public SQLiteDatabase openExportDatabase(Context activityContext, OfflinePois.DownloadMode dataType) {
        int dbIdx = toDataIndex(dataType);
        // Only types mapped by toDataIndex have a slot; the helper stays cached until
        // deleteExportDatabase clears it.
        if (this.exportDatabases[dbIdx] == null) {
            // Each data type has its own export file, so this delete removes only what this type
            // imported before.
            deleteExportDatabase(dataType);
            String fileName = getExportFileName(dataType);
            PoiServerClient poiSettings = getServerClient();
            File dst = getDatabasePath("PoiBaseDB_export_" + dbIdx);
            // The reconnect runs before the URL is built because the URL reads sessionParamName
            // and sessionId.
            poiSettings.connectedOrReconnect(true);
            String urlString = "https://" + BaseUrlResolver.getBaseUrl() + "downloads/download.json?name=" + fileName + "&" + poiSettings.sessionParamName + "=" + poiSettings.sessionId;
            File zipFile = new File(instance.getFilesDir(), "/import_" + dbIdx + ".zip");
            // The second downloadFile call runs only when the first returns false, which gives one
            // retry.
            if (AppUtils.downloadFile(activityContext, urlString, zipFile) || AppUtils.downloadFile(activityContext, urlString, zipFile)) {
                if (activityContext != null && activityContext instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity)activityContext;
                    baseActivity.updateProgress(0, 0, activityContext
                            .getString(R.string.please_wait) + ",\n" + activityContext
                            .getString(R.string.extract_and_import));
                }
                // If unpacking throws, the trace is printed and the zip file stays in place.
                try {
                    AppUtils.unzipFile(zipFile, dst);
                    zipFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (activityContext != null && activityContext instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity)activityContext;
                baseActivity.showLoadingDialog(false);
                baseActivity.runOnUiThread(new ShowDownloadError(poiSettings, activityContext));
            }
            this.exportDatabases[dbIdx] = new PoiDbHelper(this, "PoiBaseDB_export_" + dbIdx);
        }
        return this.exportDatabases[dbIdx].getReadableDatabase();
    }

    /**
     * Names the server export file. Camping, speed cameras and diesel get _en appended when
     * secondaryFlag134217728 is set, highway never does, and any other type throws. Example:
     * DIESEL with the flag set gives PoiBaseDB_export_diesel_en.
     */
    public String getExportFileName(OfflinePois.DownloadMode dataType) {
        String fileName = "";
        if (dataType == OfflinePois.DownloadMode.CAMPINGINFO) {
            fileName = "PoiBaseDB_export_camping";
            if (AppSettings.secondaryFlag134217728.get())
                fileName = fileName + "_en";
        } else if (dataType == OfflinePois.DownloadMode.SPEEDCAMS) {
            fileName = "PoiBaseDB_export_speedcams";
            if (AppSettings.secondaryFlag134217728.get())
                fileName = fileName + "_en";
        } else if (dataType == OfflinePois.DownloadMode.DIESEL) {
            fileName = "PoiBaseDB_export_diesel";
            if (AppSettings.secondaryFlag134217728.get())
                fileName = fileName + "_en";
        } else {
            if (dataType == OfflinePois.DownloadMode.HIGHWAY_POIS) {
                fileName = "PoiBaseDB_export_highway";
            } else {
                throw new IllegalArgumentException("datatype not supported for import data!");
            }
        }
        return fileName;
    }

    /**
     * The cached helper is closed and its slot cleared before the file is deleted, so the next
     * openExportDatabase call downloads again. The file at the slot's path is removed even when no
     * helper was cached.
     */
    public void deleteExportDatabase(OfflinePois.DownloadMode dataType) {
        int dbIdx = toDataIndex(dataType);
        if (this.exportDatabases[dbIdx] != null) {
            this.exportDatabases[dbIdx].close();
            this.exportDatabases[dbIdx] = null;
        }
        File dst = getDatabasePath("PoiBaseDB_export_" + dbIdx);
        dst.delete();
    }

    /**
     * Sets up the app once per process. The activity is used only to restart the process after a
     * map init failure, and hasMap true skips map engine initialisation here.
     */
    public void initializeApp(final Activity activity, boolean hasMap) {
        String curLan = "curLan: " + AppUtils.getLanguageCode();
        if (this.exceptionHandlerRegistered)
            return;
        this.exceptionHandlerRegistered = true;
        String url = "http://crash.example/android/server.php";
        String handlerMessage = "Registering default exceptions handler: " + url;
        CrashReporter.url = url;
        PackageManager manager = getPackageManager();
        try {
            PackageInfo pinfo = manager.getPackageInfo(getPackageName(), 0);
            // Joins versionName, versionCode and firstInstallTime with dots; for example 3.2 and
            // 41 give 3.2.41 followed by a dot and the install time.
            CrashReporter.appVersion = pinfo.versionName + "." + pinfo.versionCode + "." + pinfo.firstInstallTime;
            CrashReporter.appPackage = pinfo.packageName;
            CrashReporter.filesPath = getFilesDir().getAbsolutePath();
            CrashReporter.phoneModel = Build.MODEL;
            CrashReporter.androidVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String traceVersion = "TRACE_VERSION: " + "0.4.0";
        String appVersion = "APP_VERSION: " + CrashReporter.appVersion;
        String appPackage = "APP_PACKAGE: " + CrashReporter.appPackage;
        String filesPath = "FILES_PATH: " + CrashReporter.filesPath;
        String urll = "URL: " + CrashReporter.url;
        int i = 0;
        if (BuildInfo.getStackTraceFiles() != null)
            i = BuildInfo.getStackTraceFiles().length;
        StartupTask startup = new StartupTask();
        startup.start();
        instance = this;
        // If loading settings throws, the values in memory are written back: the three flag sets
        // and the numeric settings as strings. An exceeding speed of -1 or lower is stored as -1.
        try {
            AppSettings.loadSettings(this, true);
        } catch (Exception e) {
            SharedPreferences oPref = PreferenceManager.getDefaultSharedPreferences(this);
            AppSettings.primaryFlags.save(oPref);
            AppSettings.secondaryFlags.save(oPref);
            AppSettings.tertiaryFlags.save(oPref);
            if (AppSettings.exceedingSpeed <= -1) {
                oPref.edit().putString("key_settings_exceeding_speed", "-1").apply();
            } else {
                oPref.edit().putString("key_settings_exceeding_speed", Integer.toString(AppSettings.exceedingSpeed)).apply();
            }
            oPref.edit().putString("key_settings_acoustic_warning_count", Integer.toString(AppSettings.acousticWarningCount)).apply();
            oPref.edit().putString("key_settings_search_angle", Integer.toString(AppSettings.searchAngle)).apply();
            oPref.edit().putString("key_settings_first_warning", Integer.toString(AppSettings.firstWarningSpeed)).apply();
            oPref.edit().putString("key_settings_mobile_timestamp", Integer.toString(AppSettings.mobileTimestamp)).apply();
            oPref.edit().putString("key_vote_speechrecmode", Integer.toString(AppSettings.speechRecMode)).apply();
        }
        // Unless secondaryFlag268435456 is set, secondaryFlag134217728 is kept equal to the
        // current LocaleHelper.applyLanguage result and saved when the two differ.
        if (!AppSettings.secondaryFlag268435456.get() &&
                AppSettings.secondaryFlag134217728.get() != LocaleHelper.applyLanguage(this))
            AppSettings.secondaryFlag134217728.set(LocaleHelper.applyLanguage(this), AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.primaryFlag2048.get();
        // With offline access and a configured cache path, the cache is migrated if needed and
        // used as the isolated root; otherwise the root is set under the external files dir with a
        // tag chosen by version code.
        if (AppUtils.isOfflineAccess() && AppSettings.mapOfflineCachePath.length() > 0) {
            // caches not yet in the V34 layout are migrated into a sibling folder
            if (AppSettings.mapOfflineCachePath.substring(AppSettings.mapOfflineCachePath.length() - 3).compareToIgnoreCase("V34") != 0) {
                File dstMigrate = new File(AppSettings.mapOfflineCachePath + "V34");
                if (!dstMigrate.mkdirs() && !dstMigrate.isDirectory()) {
                    String dirMessage = "create dir failed! " + AppSettings.mapOfflineCachePath + "V34";
                }
                // Example: a path ending in maps migrates into mapsV34. Only SUCCESS switches the
                // stored path and deletes the old folder. ALREADY_EXISTS and MISSING_OLD_CACHE
                // keep the old path without a message, and any other result shows one.
                DiskCacheUtility.MigrationResult migRes = DiskCacheUtility.migrate(AppSettings.mapOfflineCachePath, AppSettings.mapOfflineCachePath + "V34");
                String resMessage = "migration result: " + migRes;
                if (migRes == DiskCacheUtility.MigrationResult.SUCCESS) {
                    String oldDbPath = AppSettings.mapOfflineCachePath;
                    AppSettings.mapOfflineCachePath = AppSettings.mapOfflineCachePath + "V34";
                    AppSettings.saveMapOfflineCache(this);
                    File dbFile = new File(oldDbPath);
                    if (dbFile.exists())
                        AppUtils.deleteRecursively(dbFile);
                } else if (migRes != DiskCacheUtility.MigrationResult.ALREADY_EXISTS &&
                        migRes != DiskCacheUtility.MigrationResult.MISSING_OLD_CACHE) {
                    AppUtils.showMessageAsync(getString(R.string.mapMigrationFailed));
                }
            }
            String cacheMessage = "setIsolatedDiskCache: " + AppSettings.mapOfflineCachePath;
            String mapTag = AppUtils.getMapIntentName();
            // Runs after the migration step, so it uses the new path when migration succeeded.
            MapSettings.setIsolatedDiskCacheRootPath(AppSettings.mapOfflineCachePath, mapTag);
        } else {
            // Takes the first matching version check in the order four, six, two, three-or-seven,
            // eight, and falls back to the proplus tag.
            String tag = AppUtils.isVersionCodeFour() ? "camping_map_intent" : (AppUtils.isVersionCodeSix() ? "camping_proplus_map_intent" : (AppUtils.isVersionCodeTwo() ? "poibase_map_intent" : (AppUtils.isVersionCodeThreeOrSeven() ? "poibase_map_intent_diesel" : (AppUtils.isVersionCodeEight() ? "poibase_map_intent_tankschwein" : "poibase_proplus_map_intent"))));
            String mappath = getApplicationContext().getExternalFilesDir((String)null) + File.separator + ".here-maps";
            String mapPathMessage = "result mappath: " + MapSettings.setIsolatedDiskCacheRootPath(mappath, tag) + "/" + AppSettings.mapOfflineCachePath;
        }
        String mapInitMessage = "hasMap: " + hasMap;
        // Engine init is posted to the main looper. Every outcome below counts down mapInitLatch,
        // in the dialog case only from the dialog listener, so waiters are released once an
        // outcome is known.
        if (!hasMap)
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    MapEngine.getInstance().init(PoibaseApp.buildEngineContext(PoibaseApp.this), new OnEngineInitListener() {
                        @Override
                        public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                            if (error == OnEngineInitListener.Error.NONE) {
                                PoibaseApp.this.mapInitLatch.countDown();
                                // If the service asked for the map before the engine was ready,
                                // its stored position listener and prefetch adapter are attached
                                // now and positioning starts with GPS and network. The pending
                                // flag is then cleared so this happens only once.
                                if (PoiwarnerService.mapPending) {
                                    if (MapEngine.isInitialized()) {
                                        // The positioning manager gets only a weak reference; the
                                        // static pendingPositionListener field keeps the listener
                                        // reachable.
                                        PositioningManager.getInstance().addListener(new WeakReference<>(PoiwarnerService.pendingPositionListener));
                                        MapDataPrefetcher.getInstance().addListener(PoiwarnerService.pendingPrefetchAdapter);
                                        PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
                                    }
                                    PoiwarnerService.pendingPrefetchAdapter = null;
                                    PoiwarnerService.mapPending = false;
                                }
                            } else {
                                String errorMessage = "#error map init!!!! " + error.toString();
                                // For UNKNOWN and MISSING_SERVICE the external files dirs are
                                // scanned in order and the first non-null one is taken.
                                if (error == OnEngineInitListener.Error.UNKNOWN || error == OnEngineInitListener.Error.MISSING_SERVICE) {
                                    String curPath = "";
                                    File[] tmpList = ContextCompat.getExternalFilesDirs(PoibaseApp.instance, (String)null);
                                    if (tmpList != null && tmpList.length > 0) {
                                        int i = tmpList.length;
                                        int n = 0;
                                        while (n < i) {
                                            File tmpDir = tmpList[n];
                                            if (tmpDir != null) {
                                                curPath = tmpDir.getPath();
                                                break;
                                            }
                                            n++;
                                        }
                                    }
                                    final String missingCachePath = curPath;
                                    // offer to move the map cache to the first external files dir
                                    if (AppSettings.mapOfflineCachePath.compareTo(missingCachePath + AppSettings.hereMapsSuffix) != 0) {
                                        // On positive, the new cache path is stored, the latch
                                        // released, and after half a second the process restarts
                                        // through ProcessPhoenix; on negative, only the latch is
                                        // released. When the path already points there, no dialog
                                        // appears.
                                        ConfirmDialog dlg = new ConfirmDialog(PoibaseApp.instance, PoibaseApp.this.getString(R.string.map_init_failed), ConfirmDialog.DialogButtons.twoButtons);
                                        dlg.listener = new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onNegative(Boolean dontShowAgain) {
                                                PoibaseApp.this.mapInitLatch.countDown();
                                            }

                                            @Override
                                            public void onPositive(Boolean dontShowAgain) {
                                                AppSettings.mapOfflineCachePath = missingCachePath + AppSettings.hereMapsSuffix;
                                                AppSettings.saveMapOfflineCache(PoibaseApp.instance);
                                                PoibaseApp.this.mapInitLatch.countDown();
                                                try {
                                                    Thread.sleep(500L);
                                                } catch (Exception e) {}
                                                System.runFinalization();
                                                ProcessPhoenix.triggerRebirth(activity);
                                            }
                                        };
                                        dlg.show();
                                    } else {
                                        PoibaseApp.this.mapInitLatch.countDown();
                                    }
                                } else {
                                    String failMessage = "Error: " + error.name();
                                    PoibaseApp.this.mapInitLatch.countDown();
                                }
                            }
                        }
                    });
                }
            });
        // The tracker is created and registered for activity callbacks only once; this object then
        // registers as its state observer.
        if (ForegroundTracker.instance == null) {
            ForegroundTracker.instance = new ForegroundTracker();
            registerActivityLifecycleCallbacks(ForegroundTracker.instance);
        }
        this.lifecycleHandle = ForegroundTracker.getInstance().listeners.register(this);
        // picks the density bucket closest to a fifth of the longer screen side
        int height = (getResources().getDisplayMetrics()).heightPixels;
        int width = (getResources().getDisplayMetrics()).widthPixels;
        // Example: 1080 x 1920 gives 384, which is xxxhdpi; 480 x 800 gives 160, nearest to 144,
        // which is hdpi. The strict comparisons keep the lower bucket on a tie, so 121 stays mdpi.
        int targetDim = (int)((Math.max(width, height) * 0.2F));
        int newDim = Math.abs(targetDim - 72);
        this.densityBucket = "ldpi";
        if (Math.abs(targetDim - 98) < newDim) {
            newDim = Math.abs(targetDim - 98);
            this.densityBucket = "mdpi";
        }
        if (Math.abs(targetDim - 144) < newDim) {
            newDim = Math.abs(targetDim - 144);
            this.densityBucket = "hdpi";
        }
        if (Math.abs(targetDim - 192) < newDim) {
            newDim = Math.abs(targetDim - 192);
            this.densityBucket = "xhdpi";
        }
        if (Math.abs(targetDim - 288) < newDim) {
            newDim = Math.abs(targetDim - 288);
            this.densityBucket = "xxhdpi";
        }
        if (Math.abs(targetDim - 384) < newDim) {
            newDim = Math.abs(targetDim - 384);
            this.densityBucket = "xxxhdpi";
        }
        CacheManager.iconCache.clear();
        Integer.toString(AppSettings.appStartCount);
        Category nextCat = null;
        // Rebuilds Category objects from the category value store in the POI database and puts
        // each one into CacheManager.poiCache.
        CategoryDao catDao = new CategoryDao();
        SQLiteDatabase poiDb = getPoiDatabase();
        ValueStore.ValueCursor csr = catDao.new ValueCursor(poiDb, "");
        int currentID = -1;
        ValueStore.ValueRow next = csr.readNextRow();
        // rows come grouped by category id, one column value per row
        while (next != null) {
            // A change of row id stores the previous category and starts a new one, and the last
            // category is stored after the loop. Column 2 tolerates an empty value, but columns 6
            // and 9 must hold integers.
            if (currentID == -1 || currentID != next.row) {
                currentID = next.row;
                if (nextCat != null)
                    CacheManager.poiCache.putPoi(nextCat);
                nextCat = new Category();
                nextCat.poiId = next.row;
            }
            if (next.col == 1)
                nextCat.name = next.value;
            if (next.col == 2 && next.value != null && next.value.length() > 0)
                nextCat.setSpeedLimit(Integer.parseInt(next.value));
            if (next.col == 3)
                nextCat.speech = next.value;
            if (next.col == 4)
                nextCat.type = next.value;
            if (next.col == 5)
                nextCat.speedcamType = next.value;
            // Column 6 packs seven flags, each tested with GeoUtils.isSet against one of the masks
            // 1 to 64.
            if (next.col == 6) {
                int isolatedBits = Integer.parseInt(next.value);
                nextCat.premium = GeoUtils.isSet(isolatedBits, 1);
                nextCat.arePrivate = GeoUtils.isSet(isolatedBits, 2);
                nextCat.editable = GeoUtils.isSet(isolatedBits, 4);
                nextCat.readable = GeoUtils.isSet(isolatedBits, 8);
                nextCat.warningActivated = GeoUtils.isSet(isolatedBits, 16);
                nextCat.areMerged = GeoUtils.isSet(isolatedBits, 32);
                nextCat.flagged = GeoUtils.isSet(isolatedBits, 64);
            }
            if (next.col == 7)
                nextCat.warningPicture = next.value;
            if (next.col == 8)
                nextCat.altIconUrl = next.value;
            if (next.col == 9)
                nextCat.iconPriority = Integer.parseInt(next.value);
            if (next.col == 10)
                nextCat.speedUnit = next.value;
            next = csr.readNextRow();
        }
        if (nextCat != null)
            CacheManager.poiCache.putPoi(nextCat);
        if (csr.cursor != null)
            csr.cursor.close();
        this.poiUpdater = new PoiUpdater(4, 100);
        this.poiUpdater.categoryFilter = CategoryFilter.load("ovFilter");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread so the rest of the setup does not wait for it.
                BackgroundLoader.init();
            }
        })).start();
        // With search allowed, a semi-transparent red layer labelled with the current date as
        // yyMMdd is added; the blue layer with six ids is added in every case. Both are 20 dp
        // wide, and because initializeApp runs once, each is added once per process.
        if (AccessRules.isSearchAllowed()) {
            String str1 = new SimpleDateFormat("yyMMdd", Locale.GERMANY).format(new Date());
            WarnerRouteManager.instance.warnerRoutes.add(new RouteLayer(new ArrayList<Integer>() {
                {
                    this.add(Integer.valueOf(116930));
                }
            }, str1, Color.argb(80, 255, 0, 0), AppUtils.dpToPx(instance, 20), true));
        }
        WarnerRouteManager.instance.warnerRoutes.add(new RouteLayer(new ArrayList<Integer>() {
            {
                this.add(Integer.valueOf(127662));
                this.add(Integer.valueOf(127663));
                this.add(Integer.valueOf(127665));
                this.add(Integer.valueOf(141845));
                this.add(Integer.valueOf(141510));
                this.add(Integer.valueOf(141511));
            }
        },  (String)null, Color.argb(80, 0, 0, 255), AppUtils.dpToPx(instance, 20), false));
    }

    /**
     * Waits up to timeout milliseconds for map init and returns the same way on release, timeout
     * or interruption, so callers learn the result only from isMapInitialized.
     */
    public void awaitMapInit(int timeout) {
        try {
            this.mapInitLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppUtils.noOp();
        }
    }

    /**
     * Closes any dialog left over from onBackground, then calls the onInitDone hook.
     */
    @Override
    public void onForeground() {
        if (this.dialog != null)
            this.dialog.dismiss();
        this.dialog = null;
        new Handler();
        onInitDone();
    }

    /**
     * Set once per process by buildEngineContext from the purchase state.
     */
    public enum AppMode {
        Undefined, ProPlusMode, FreeMode, ProPlusNaviMode;
    }

    /**
     * Tracks one product's licence state from two sources, realState and manualState, either of
     * which may be null while unknown. Each setter goes through refreshState, which saves the
     * result to AppSettings.proCacheFlags.
     */
    public class DataToggle {
        /**
         * Becomes true on the first refreshState call and is never reset.
         */
        public volatile boolean refreshing = false;

        public volatile Boolean manualState = null;

        public volatile Boolean realState = null;

        public int index = -1;

        public DataToggle(int index) {
            this.index = index;
        }

        /**
         * Looks up the key in CipherUtils.getProductKeys by index; the result is null only for a
         * negative index.
         */
        public final String getStateName() {
            return (this.index > -1) ? CipherUtils.getProductKeys()[this.index] : null;
        }

        public void setManualState(boolean newState) {
            this.manualState = newState;
            String manualName = "manualSet set to: " + this.manualState + "/" + getStateName();
            refreshState();
        }

        /**
         * True when active now or when the cached pro flag for this key is true, so a saved
         * licence still counts while the current states are unknown.
         */
        public boolean isEnabled() {
            return isActive() || AppSettings.proCacheFlags.containsKey(getStateName()) &&
                    AppSettings.proCacheFlags.get(getStateName()).booleanValue();
        }

        /**
         * Null states count as false, so one true state is enough.
         */
        public final boolean isActive() {
            boolean systemToggled = false;
            boolean manualToggled = false;
            if (this.realState != null)
                systemToggled = this.realState;
            if (this.manualState != null)
                manualToggled = this.manualState;
            return (systemToggled || manualToggled);
        }

        /**
         * Saves the state to the pro cache: for the listed variants only when both states are
         * known, for all others also whenever the toggle is active. On the toggle's first refresh,
         * if it is enabled and no toggle has sent the broadcast yet, it broadcasts the licence
         * update and may start a low-priority thread that reconnects and reloads all offline data.
         */
        public final void refreshState() {
            boolean initialState = this.refreshing;
            this.refreshing = true;
            if (!AppUtils.isOfflineVersion() && !AppUtils.isVersionCodeFour() &&
                    !AppUtils.isVersionCodeThreeOrSeven() && !AppUtils.isVersionCodeEight()) {
                if (isActive() || hasBothStates())
                    AppSettings.setProCache(PoibaseApp.this, isActive(), getStateName(), hasBothStates());
            } else if (hasBothStates()) {
                AppSettings.setProCache(PoibaseApp.this, isActive(), getStateName(), hasBothStates());
            }
            if (!initialState && !PoibaseApp.licenseInfoSent && isEnabled()) {
                licenseInfoSent = true;
                PoibaseApp.this.sendLicenseInfoUpdate();
                // The update needs Wi-Fi only when offlineUpdateWifiOnly is set, and it needs
                // existing offline data at least 24 hours old; for example, data 30 hours old over
                // mobile data updates only with that setting off.
                if ((!AppSettings.offlineUpdateWifiOnly.get() || AppUtils.isWifiConnected()) &&
                        OfflinePois.getAgeHours(OfflinePois.DownloadMode.ALL) >= 24.0D && OfflinePois.hasData(OfflinePois.DownloadMode.ALL)) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            if (PoiServerClient.instance.connectedOrReconnect(true))
                                OfflinePois.loadOffline(PoibaseApp.this, OfflinePois.LoadType.UPDATE, OfflinePois.DownloadMode.ALL);
                        }
                    };
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
        }

        public void setRealState(boolean newState) {
            this.realState = newState;
            String realName = "realSet set to: " + this.realState + "/" + getStateName();
            refreshState();
        }

        /**
         * Only with both states known can an inactive result be written to the pro cache.
         */
        public final boolean hasBothStates() {
            return (this.manualState != null && this.realState != null);
        }

        public final boolean isLoaded() {
            // The real state is known once the licence check has reported it.
            return this.realState != null;
        }
    }

    /**
     * Consumed by onBackground: force_BackgroundStart starts the service, and
     * force_NoBackgroundStart shows the status toast when a map state exists and a toggle is on.
     */
    public enum StartRequest {
        force_BackgroundStart, force_NoBackgroundStart;
    }
}
