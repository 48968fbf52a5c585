/*
 * Hosts the driving cockpit: a map with a position marker, speed readouts, speed camera warnings
 * and a prompt for confirming or rejecting a reported POI. In onStart it binds to
 * PoiwarnerService; the connection registers the activity as the service's position, warning and
 * alert listener, and onStop detaches those listeners and unbinds. The overridden callbacks
 * (onRoadMatched, onPoiList, onPoiAlert and the speed and distance ones) then drive the views.
 * onResume rebuilds map state, receivers, the speech recognizer and button handlers, and onPause
 * tears down the refresh timer, marker, receivers and overlay. The shared poiId ties the prompt,
 * its buttons, speech results and the close_vote broadcast together, while voteTimer, guarded by
 * timerLock, hides the prompt once alerts stop.
 */
package de.calrenix.poibase.gui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import app.billing.BillingResult;
import app.billing.PurchaseManager;
import app.billing.BillingHelper2;
import app.billing.PurchaseInfo;
import poi.cache.CacheManager;
import app.settings.range.SpritSortSetting;
import poi.filter.CategoryFilter;
import app.poi.model.OfferParser;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.settings.AppSettings;
import app.settings.PoiAlert;
import app.poi.core.ui.ActionBarFragment;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.CockpitInstrumentsFragment;
import app.gui.cockpit.CockpitMapInitializer;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.MapController;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.FallbackPosition;
import app.destinations.GeoUtils;
import app.destinations.InfoBubbleMarker;
import app.destinations.PhoneticEncoder;
import app.destinations.RouteManager;
import app.destinations.WarnerRouteManager;
import app.petrol.routeinfo.RouteOrigin;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.RoundProgress;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CockpitActivity extends BaseActivity implements PoiwarnerService.PositionListener,
        PoiwarnerService.WarningListener, PoiwarnerService.AlertListener, ActionBarFragment.ActionBarListener,
        PoiInfoFragment.PoiInfoListener {

    /**
     * Set to the newest activity at the start of onCreate; onResume reads it for the package name
     * put into the recognizer intent.
     */
    public static CockpitActivity instance;
    public Map map;
    /**
     * Set in onServiceConnected and cleared in onStop; VoteRunnable, setAutoZoom, showSpeedCamInfo
     * and onPoiList check it for null before use.
     */
    public PoiwarnerService.LocalBinder serviceBinder;
    public boolean serviceBound;
    public SpeechRecognizer sr;
    public Intent recognizerIntent;
    /**
     * True while the recognizer is taking a vote answer. SpeechListener.onReadyForSpeech sets it
     * and hideVoteLayout clears it; VoteRunnable only starts a session while it is false, and the
     * error and result handlers restart listening only while it is true.
     */
    public boolean listening;
    /**
     * Id of the POI the prompt is about. VoteRunnable sets it, the vote buttons and speech results
     * send it to the server, and the close_vote broadcast overwrites it, with -1 when the extra is
     * missing.
     */
    public int poiId;
    public InfoBubbleMarker mapOverlay;
    public MapController cockpitHelper;
    public CockpitInstrumentsFragment instrumentsFragment;
    public MapContainer routeContainer;
    public MapContainer warningContainer;
    public MyMapFragment mapFragment = null;
    public Image markerImage = null;
    public Bitmap markerBitmap = null;
    public Bitmap markerBitmap3d = null;
    /**
     * Rotation of the marker icon in whole degrees; onRoadMatched compares against it so the
     * bitmap is re-rotated only when the value changes.
     */
    public int markerRotation = 0;
    public MapRoute route = null;
    public boolean autoZoom = true;
    public MapMarker positionMarker = null;
    /**
     * Returned by updateMapScheme in onResume and passed back to AppUtils.updateMapScheme in
     * onRoadMatched, which replaces it with the current time whenever that call returns true.
     */
    public long lastAnnounceTime = 0L;
    /**
     * Last position accepted by onRoadMatched. Fixes closer than 1 m to it only refresh the speed
     * text, and the report button uses it as the start location of a report.
     */
    public Location lastLocation = null;
    /**
     * Pending timer that hides the prompt 12 s after the alert list becomes empty. onPoiList
     * creates it and cancels it when a new alert arrives, and hideVoteLayout nulls it; writes
     * happen under timerLock because both the UI thread and the timer thread touch it.
     */
    public Timer voteTimer = null;
    public final Object timerLock = new Object();

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The listener fields are set under the service's monitorLock, the same lock onStop
            // holds while clearing them, so registration and removal cannot interleave.
            serviceBinder = (PoiwarnerService.LocalBinder) binder;
            synchronized (PoiwarnerService.monitorLock) {
                // Records this connection as the owner; onStop checks isOwner with the same
                // connection before clearing listeners.
                serviceBinder.attachOwner(this);
                serviceBinder.service.positionListener = CockpitActivity.this;
                serviceBinder.service.warningListener = CockpitActivity.this;
                serviceBinder.service.alertListener = CockpitActivity.this;
                serviceBinder.bindActivity(CockpitActivity.this);
            }

            // Seeds PoiwarnerService.lastLocation from the app's last known location, otherwise
            // from the map centre when a map exists; if neither yields a location nothing is
            // written.
            Location location = AppUtils.getLastLocation();
            FallbackPosition position = null;
            if (location != null) {
                position = new FallbackPosition(location.getLatitude(), location.getLongitude());
            } else if (map != null) {
                position = new FallbackPosition(map.getCenter());
            }
            if (position != null && position.location != null) {
                PoiwarnerService.lastLocation = position.location;
            }
            // Set last, so onStop only runs its listener removal after registration has completed.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the binder reference itself is released in onStop.
            serviceBound = false;
        }
    };

    /**
     * Registered on the local broadcast manager for "close_vote" in onResume and removed in
     * onPause; each broadcast adopts the sent POI id and hides the prompt.
     */
    public BroadcastReceiver voteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            poiId = intent.getIntExtra("extra_poi_id", -1);
            hideVoteLayout();
        }
    };
    /**
     * Registered in onResume for the billing purchases-updated action and unregistered in onPause;
     * every broadcast triggers reloadPois.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadPois();
        }
    };

    /**
     * Cockpit mode flags written by setMapMode. rotateWithBearing turns the map with the heading.
     * flatMarker selects the flat icon, a zero tilt and a lower zoom floor; otherwise the 3D icon
     * and a 73° tilt are used.
     */
    public boolean rotateWithBearing = true;
    public boolean flatMarker = false;
    /**
     * Toggled only through setActionBarHidden; onRoadMatched adds one zoom level while it is true.
     */
    public boolean actionBarHidden = false;

    @Override
    public boolean isActionBarHidden() {
        return actionBarHidden;
    }

    @Override
    public boolean isInfoPanelAllowed() {
        return true;
    }

    @Override
    public Map getMap() {
        return map;
    }

    /**
     * Replaces the drawn route with RouteManager.currentRoute. The old MapRoute and its transit
     * markers are removed first, then the current route is added together with its transit
     * markers, route views and a navigation start. Without a route, map or route data, the route
     * views are set up with null.
     */
    public void updateRoute() {
        if (route != null && map != null) {
            map.removeMapObject(route);
            if (routeContainer != null) {
                routeContainer.removeAllMapObjects();
            }
            route = null;
        }

        // The reference is stored even when no map exists, so the next call treats it as the drawn
        // route.
        route = RouteManager.currentRoute;
        if (route != null && map != null && route.getRoute() != null) {
            map.addMapObject(route);
            if (routeContainer == null) {
                routeContainer = new MapContainer();
            }
            RouteManager.showTransitMarkers(route.getRoute(), map, routeContainer);
            RouteManager.setupRouteViews(this, route.getRoute().getRouteWaypoints());
            GpsStatus.startNavigation(map);
        } else {
            RouteManager.setupRouteViews(this, null);
        }
    }

    @Override
    public void hideInfoPanel() {
        // The false value selects the hide branch of toggleInfoPanel, where the poi and weight are
        // ignored.
        toggleInfoPanel(false, null, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 19273012) {
            // Both request codes mark the intent with showApp so the following onResume keeps the
            // cockpit open even with background monitoring mode 3, and both switch proMode off.
            if (this.getIntent() != null) {
                this.getIntent().putExtra("showApp", true);
            }
            PoibaseApp.proMode = false;
        } else if (requestCode == 47278) {
            if (this.getIntent() != null) {
                this.getIntent().putExtra("showApp", true);
            }
            PoibaseApp.proMode = false;

            // Speech path: the first match is normalized with PhoneticEncoder mode 6 and compared,
            // ignoring case, with the normalized last_destinations and fillin_address strings.
            // Matching either ends the handling; otherwise any open mapHost dialog is dismissed
            // and all matches go to searchNearby.
            if (resultCode == RESULT_OK && data != null) {
                List<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String ext_last_destinations = textMatchList.get(0);
                PhoneticEncoder normalizer = new PhoneticEncoder();
                normalizer.mode = 6;
                ext_last_destinations = normalizer.normalize(ext_last_destinations);

                if (ext_last_destinations != null) {
                    boolean isLastDestinations = ext_last_destinations.compareToIgnoreCase(normalizer.normalize(PoibaseApp.instance.getString(R.string.last_destinations))) == 0;
                    boolean isFillinAddress = ext_last_destinations.compareToIgnoreCase(normalizer.normalize(PoibaseApp.instance.getString(R.string.fillin_address))) == 0;
                    if (isLastDestinations || isFillinAddress) {
                        return;
                    }
                }

                // The dialog is dismissed only while it is showing, but the reference is dropped
                // in both cases.
                if (RouteManager.mapHost != null) {
                    if (RouteManager.mapHost.isShowing()) {
                        RouteManager.mapHost.dismiss();
                    }
                    RouteManager.mapHost = null;
                }
                RouteManager.searchNearby(this, this
                                .getMap(), this.cockpitHelper, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS),
                        1);
            } else {
                if (RouteManager.mapHost != null) {
                    String message = "speech error: " + resultCode;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        PoiInfoFragment poiInfo = (PoiInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
        LinearLayout.LayoutParams params = null;

        // The panel's layout params are only read when the fragment and its view exist; a null
        // params value skips straight to the default back handling.
        if (poiInfo != null && poiInfo.getView() != null) {
            params = (LinearLayout.LayoutParams) poiInfo.getView().getLayoutParams();
        }

        // hide poi info panel if visible
        if (params != null && poiInfo.isVisible() && poiInfo.getView().getVisibility() == View.VISIBLE) {
            // A panel with zero weight takes no space, so back falls through to the default
            // behaviour; otherwise clicking map_close runs the normal close path.
            if (params.weight > 0) {
                Button closeButton = (Button) this.findViewById(R.id.map_close);
                closeButton.callOnClick();
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Before the MapController exists, only button visibility is set on the fragment's view;
     * afterwards the controller binds the buttons itself.
     */
    public void onCockpitFragmentViewCreated(View view) {
        if (cockpitHelper != null) {
            cockpitHelper.bindButtons(view);
        } else {
            MapController.updateButtonVisibility(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so the static reference already points at this activity
        // for the rest of creation.
        instance = this;
        super.onCreate(savedInstanceState);
        // Applies the saved cockpit mode to the rotation and marker flags before any map work is
        // started.
        setMapMode(AppSettings.lastCockpitMode);

        setContentView(R.layout.cockpitactivity);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final FragmentManager fm = getSupportFragmentManager();
        // A single transaction collects the instrument and action bar fragments and, if needed,
        // the tagged instruments fragment; it is committed once after the vote buttons have been
        // wired.
        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.cockpitinstrumentsframe, new CockpitInstrumentsFragment());
        ft.replace(R.id.fragment_actionbar, new ActionBarFragment());

        Button vote_cancel = this.findViewById(R.id.vote_cancel);
        // Each vote button first clears the shutdown hooks and hides the prompt, then sends the
        // vote on a new thread so the network call stays off the UI thread. The thread reads poiId
        // only when it runs, not at the moment of the click.
        vote_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PoibaseApp.clearShutdownHooks();
                hideVoteLayout();

                (new Thread() {
                    @Override
                    public void run() {
                        PoibaseApp.instance.getServerClient().downVotePoi(poiId);
                    }
                }).start();
            }
        });

        Button vote_btn = this.findViewById(R.id.vote_btn);
        // Confirms the POI with true, the same call the positive speech phrases make.
        vote_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PoibaseApp.clearShutdownHooks();
                hideVoteLayout();

                (new Thread() {
                    @Override
                    public void run() {
                        PoibaseApp.instance.getServerClient().confirmPoi(poiId, true);
                    }
                }).start();

            }
        });

        Button vote_edit = this.findViewById(R.id.vote_edit);
        // Instead of voting, opens ReportActivity to edit the POI with the current poiId.
        vote_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PoibaseApp.clearShutdownHooks();
                hideVoteLayout();

                ReportActivity.startEdit(CockpitActivity.this, poiId, false);
            }
        });

        // The extra fragment is only added when no fragment with this tag exists, which avoids a
        // duplicate after the fragments are restored; in that case instrumentsFragment stays null.
        if (fm.findFragmentByTag("cockpit_instruments_fragment") == null) {
            instrumentsFragment = new CockpitInstrumentsFragment();
            ft.add(instrumentsFragment, "cockpit_instruments_fragment");
        }

        ft.commit();

        // Get a reference to the MapFragment
        mapFragment = (MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        (new Thread(new CockpitMapInitializer(this))).start();

        // Reminder for users with no toggle on who may search. It fires once more than 259200000
        // ms (three days) have passed since lastReminder, and on the very first check only the
        // timestamp is saved. Example: lastReminder 0 gives a huge difference, so today is stored
        // without a dialog; three days later the dialog shows.
        if (!PoibaseApp.instance.isAnyToggleOn()) {
            if (AccessRules.isSearchAllowed()) {
                Long today = new Date().getTime();
                boolean differenceTooLarge = today - AppSettings.lastReminder > 259200000L;

                String logMessage = "reminder: " + today + " / " + AppSettings.lastReminder + " / "
                        + (today - AppSettings.lastReminder);
                if (differenceTooLarge) {
                    boolean firstStart = AppSettings.lastReminder.longValue() == 0L;
                    AppSettings.lastReminder = today;
                    // Persisted immediately, so the three-day interval is counted from this moment
                    // across restarts.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("key_settings_last_reminder", AppSettings.lastReminder).apply();

                    // no reminder on the very first check
                    if (!firstStart) {
                        AppUtils.showProDialog(this, this.getString(R.string.str_registermsg), false);
                    }
                }
            }
        }

        // Enables CHANGING animations on the map-and-warning container and removes the start delay
        // of disappearing changes, so layout size changes animate without waiting.
        LinearLayout ll = this.findViewById(R.id.layout_map_and_warning);
        LayoutTransition layoutTransition = ll.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets getIntent in onResume see this intent and its showApp flag.
        setIntent(intent);

        int requestCode = intent.getIntExtra("requestCode", 0);
        // Request code 1299 shows the POI carried by the intent in the info panel. Any other
        // intent is read as category selections, which are applied with a toast only when a filter
        // results and the controller exists.
        if (requestCode == 1299) {
            final FragmentManager fm = getSupportFragmentManager();
            final PoiInfoFragment poiFragment = ((PoiInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info));
            if (poiFragment != null) {
                poiFragment.showPoiFromIntent(intent, false);
            }
        } else {
            CategoryFilter filter = SelectOvActivity.loadSelections(null, intent, false);
            if (cockpitHelper != null && filter != null) {
                cockpitHelper.applyFilterSelections(filter);
                Toast.makeText(this, R.string.filter_on, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The drawn route is kept, so the next resume removes it and draws the current one.
        Timer refreshTimer = PoibaseApp.instance.getPoiUpdater().refreshTimer;
        // The POI refresh timer is cancelled here and restarted by startRefreshTimer in onResume.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        PoibaseApp.instance.getPoiUpdater().releaseTiles(cockpitHelper);

        // The position marker is removed and nulled; updatePositionMarker creates a new one on
        // resume.
        if (map != null && positionMarker != null) {
            map.removeMapObject(positionMarker);
            positionMarker = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(voteReceiver);

        // unregisterReceiver throws when the receiver is not registered; the exception is
        // swallowed so the rest of onPause still runs.
        try {
            if (purchaseReceiver != null) {
                unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception e) {
        }

        try {
            // Persists the service's last location; any failure is only printed.
            if (PoiwarnerService.lastLocation != null) {
                AppSettings.saveLastGpsLocation(this, PoiwarnerService.lastLocation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The overlay is cleared here and rebuilt as a new InfoBubbleMarker in onResume.
        if (mapOverlay != null) {
            mapOverlay.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean showApp = false;
        if (intent != null) {
            showApp = intent.getBooleanExtra("showApp", false);
        }

        // Background monitoring mode 3 without the showApp flag asks for a forced background start
        // and closes the cockpit.
        if (!showApp && AppSettings.backgroundMonitoring == 3) {
            PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_BackgroundStart);
            finish();
        } else {
            // The fullscreen flag is compared with showStatusBar. When the two agree, the window
            // does not match the setting (fullscreen while the bar should show, or not fullscreen
            // while it should be hidden), so the activity restarts with the same intent.
            boolean fullscreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;

            if (fullscreen == AppSettings.showStatusBar.getDefaultValue()) {
                // restart cockpit to apply the status bar setting
                this.finish();
                this.startActivity(this.getIntent());
                return;
            }

            if (intent != null) {
                // Clears showApp, so a later resume without a fresh flag follows the background
                // rule again.
                intent.putExtra("showApp", false);
            }

            // Pro or licensed users always get speedcamsOnly 1; all other users follow the
            // speedcamsOnly setting.
            if (AppUtils.hasProOrLicense()) {
                MapController.speedcamsOnly = 1;
            } else {
                MapController.speedcamsOnly = AppSettings.speedcamsOnly.getDefaultValue() ? 1 : 0;
            }

            if (cockpitHelper != null) {
                cockpitHelper.mapDataManager.setMapState(cockpitHelper);
            }

            // Needs both the map and the controller. It builds a fresh info bubble overlay,
            // refreshes the visible tiles and updates the map scheme with the service's last
            // location, which is null while unbound.
            if (map != null && cockpitHelper != null) {
                mapOverlay = new InfoBubbleMarker(this, map);
                cockpitHelper.refreshTiles(map.getBoundingBox(), false);
                Location lastLocation = null;
                if (serviceBinder != null) {
                    lastLocation = serviceBinder.getLastLocation();
                }

                lastAnnounceTime = cockpitHelper.updateMapScheme(lastLocation);
            }

            updateRoute();

            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(purchaseReceiver, filter);

            // Recreates the marker removed in onPause at the service's last location.
            updatePositionMarker();
            if (map != null && cockpitHelper != null) {
                WarnerRouteManager.instance.refreshRoutes();
            }
            // Ok let's start timer thread for (re)loading POI data
            (PoibaseApp.instance.getPoiUpdater()).startRefreshTimer();

            // Registered here and removed in onPause, so close_vote broadcasts only reach a
            // resumed cockpit.
            LocalBroadcastManager.getInstance(this).registerReceiver(voteReceiver, new IntentFilter("close_vote"));

            if (cockpitHelper != null) {
                cockpitHelper.bindButtons(this);
            } else {
                MapController.updateButtonVisibility(this);
            }

            // Created once per start cycle, because onStop destroys the recognizer and nulls sr.
            // It is only created when record-audio permission is granted or the platform predates
            // runtime permissions; otherwise sr stays null and startVoiceListening does nothing.
            if (sr == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                sr = SpeechRecognizer.createSpeechRecognizer(this);
                recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                        instance.getPackageName());
                RecognitionListener listener = new SpeechListener();
                sr.setRecognitionListener(listener);
            }

            // When the POI updater's current filter is the speedcam filter and speedcamsOnly is 1,
            // the speedcam-only toggle is unchecked and then clicked so that its click handler
            // runs.
            boolean speedcamMode = false;
            CategoryFilter categories = PoibaseApp.instance.getPoiUpdater().getCache();
            if (categories != null && categories.isSpeedcamFilter()) {
                speedcamMode = true;
            }

            if (speedcamMode && MapController.speedcamsOnly == 1) {
                ToggleButton btnSpeedcam = this.findViewById(R.id.btnModeSpeedcamOnly);
                if (btnSpeedcam != null) {
                    btnSpeedcam.setChecked(false);
                    btnSpeedcam.callOnClick();
                }
            }
        }

        if (AppSettings.screenOnWhileCharging.getDefaultValue()) {
            // keep screen on only while charging
            if (AppUtils.isPluggedIn(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            // keep screen always on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView kmhText = this.findViewById(R.id.kmh);
        if (kmhText != null) {
            // Shows the mph label when useMph is set and the km/h label otherwise, matching the
            // conversions in updateSpeedText and onSpeedState.
            if (AppSettings.useMph.getDefaultValue()) {
                kmhText.setText(R.string.str_mph);
            } else {
                kmhText.setText(R.string.str_kmh);
            }
        }

        RouteManager.startGuidanceThread(this);
        if (this.map != null) {
            RouteManager.detachFromActivity(this);
        }

        final Button reportButton = this.findViewById(R.id.btn_report);
        if (reportButton != null) {
            // The report button stays visible if any of three checks passes: search allowed,
            // version code eight, or camping/pro allowed. A visible button gets the petrol style.
            if (!AccessRules.isSearchAllowed() && !AppUtils.isVersionCodeEight() && !AppUtils.isCampingOrProAllowed()) {
                reportButton.setVisibility(View.GONE);
            } else {
                updatePetrolButtonStyle(reportButton, true);
            }

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click action follows the same checks in a fixed order: version code
                    // eight opens the petrol list, camping/pro opens the filter dialog, and any
                    // other case starts a report at lastLocation.
                    if (AppUtils.isVersionCodeEight()) {
                        int sortColumn = SpritSortSetting.SpritSortSettingHolder.instance.getValidValue();
                        // Sort columns 0 and 4 pass false and every other column passes true; for
                        // example, column 2 gives true and column 4 gives false.
                        boolean extraLarge = sortColumn != 0 && sortColumn != 4;

                        CockpitActivity.this.onPetrolButtonPressed(reportButton, cockpitHelper, extraLarge);
                    } else if (AppUtils.isCampingOrProAllowed()) {
                        PoibaseApp.instance.getPoiUpdater().getMapState().showFilterDialog(reportButton);
                    } else {
                        ReportActivity.startReportFromLocation(CockpitActivity.this, lastLocation, false);
                    }
                }
            });
        }

        // The small petrol button gets a handler only for camping/pro, and it applies the same
        // sort-column rule with no anchor button.
        if (AppUtils.isCampingOrProAllowed()) {
            Button smallPetrolBtn = findViewById(R.id.petrol_small_btn);
            smallPetrolBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int sortColumn = SpritSortSetting.SpritSortSettingHolder.instance.getValidValue();
                    CockpitActivity.this.onPetrolButtonPressed(null, cockpitHelper, sortColumn != 0 && sortColumn != 4);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With BIND_AUTO_CREATE the service is created if needed, and serviceConnection then
        // registers the listeners; stopBackgroundService is called right after the bind request.
        bindService(new Intent(this, PoiwarnerService.class),
                serviceConnection, Context.BIND_IMPORTANT
                        | Context.BIND_AUTO_CREATE
                );
        PoibaseApp.instance.stopBackgroundService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listener removal only runs once the connection has completed, because serviceBound is
        // set at the end of onServiceConnected.
        if (serviceBound) {
            synchronized (PoiwarnerService.monitorLock) {
                // Listeners are only cleared while this connection still owns the service, so
                // listeners registered by a newer owner stay in place.
                if (serviceBinder.isOwner(serviceConnection)) {
                    PoiwarnerService.setPositionListener(serviceBinder.service,
                            (PoiwarnerService.PositionListener) null);
                    PoiwarnerService.setWarningListener(serviceBinder.service,
                            (PoiwarnerService.WarningListener) null);
                    PoiwarnerService.setAlertListener(serviceBinder.service,
                            (PoiwarnerService.AlertListener) null);
                }
            }
            serviceBound = false;
            serviceBinder = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // The recognizer is nulled even when destroy throws IllegalArgumentException, so onResume
        // always builds a new one.
        if (sr != null) {
            try {
                sr.destroy();
            } catch (IllegalArgumentException ex) {
            } finally {
                sr = null;
            }
        }
    }

    /**
     * Creates the marker when missing and places it at PoiwarnerService.findLastLocation;
     * moveMarker skips a null coordinate. The marker is then added to the map and given the icon
     * from loadMarkerIcons.
     */
    public final void updatePositionMarker() {
        if (map == null) {
            return;
        }

        if (positionMarker == null) {
            positionMarker = new MapMarker();
        }

        final Location lastLocation = PoiwarnerService
                .findLastLocation();
        GeoCoordinate coord = GeoUtils.locationToGeoCoordinate(lastLocation);
        moveMarker(coord);

        map.addMapObject(positionMarker);

        loadMarkerIcons();
        positionMarker.setIcon(markerImage);
        // The highest possible z-index keeps the position marker above every other map object.
        positionMarker.setZIndex(Integer.MAX_VALUE);
    }

    /**
     * Runs the offline consumption check on a worker thread. Its callback returns to the UI thread
     * to invalidate the content view, and when receipts exist it toasts their product ids,
     * switches the map and clears all caches. Finally it releases billing on another thread.
     */
    public final void reloadPois() {
        final Activity activity = this;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.checkOfflineConsumption(activity, new PurchaseManager.InventoryCallback() {
                    @Override
                    public void onInventory(final List<PurchaseInfo> receipts, final List<BillingResult> results) {
                        // force update of views
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View v = getWindow().getDecorView().findViewById(android.R.id.content);
                                if (v != null) {
                                    v.postInvalidate();
                                }

                                if (receipts != null && receipts.size() > 0) {
                                    String msg = "";
                                    // Receipts and results are paired by index, so results must be
                                    // at least as long as receipts. Example: receipts a and b with
                                    // results success and failure give the message "a ".
                                    for (int i = 0; i < receipts.size(); i++) {
                                        if (results.get(i).isSuccess()) {
                                            PurchaseInfo receipt = receipts.get(i);
                                            msg = msg + receipt.productId + " ";
                                        }
                                    }

                                    // The toast appears whenever receipts exist, even when no
                                    // result succeeded and the text is empty.
                                    Toast.makeText(CockpitActivity.this, msg, Toast.LENGTH_LONG).show();

                                    PoibaseApp.instance.getPoiUpdater().switchMap(cockpitHelper);
                                    CacheManager.clearAll();
                                }

                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BillingHelper2.release(CockpitActivity.this);
                                    }
                                })).start();
                            }
                        });
                    }
                });
            }
        })).start();
    }

    public final void hideVoteLayout() {
        // Posting to the UI thread lets the timer, the receiver and the speech callbacks call this
        // from any thread. Clearing listening stops the recognizer's restart loop, and nulling
        // voteTimer under timerLock lets onPoiList schedule a new timer.
        CockpitActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout vl = findViewById(R.id.vote_layout);
                listening = false;
                if (sr != null) {
                    sr.stopListening();
                }
                vl.setVisibility(View.GONE);
                synchronized (timerLock) {
                    voteTimer = null;
                }
            }
        });
    }

    public final void loadMarkerIcons() {
        // Rebuilds only when there is no valid image. Both bitmaps are decoded so onRoadMatched
        // can re-rotate either one later, and the current flatMarker and markerRotation choose the
        // first image.
        if (markerImage == null || !markerImage.isValid()) {
            markerImage = new Image();
            markerBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_marker);

            markerBitmap3d = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_marker_3d);

            if (!flatMarker) {
                markerImage
                        .setBitmap(GeoUtils.rotateBitmap(markerBitmap3d,
                                markerRotation));
            } else {
                markerImage
                        .setBitmap(GeoUtils.rotateBitmap(markerBitmap,
                                markerRotation));
            }
        }
    }

    /**
     * Stores the flag. When turning it on with a known position, it feeds a copy of that position
     * and its bearing to onRoadMatched to recenter the map. The copy's speed is 0, so orientation
     * becomes -1, and it returns early if the copy lies within 1 m of lastLocation.
     */
    public void setAutoZoom(boolean enabled) {
        autoZoom = enabled;
        if (serviceBinder == null) {
            return;
        }
        Location location = serviceBinder.getLastLocation();
        if (autoZoom && location != null) {
            // re-center the map on the last position with the new zoom mode
            Location center = new Location("autoZoomCenter");
            center.setLatitude(location.getLatitude());
            center.setLongitude(location.getLongitude());
            center.setBearing(location.getBearing());
            onRoadMatched(center, null, null);
        }
    }

    /**
     * Keeps the recognizer running for the vote prompt. Timeouts and no-match restart it while
     * listening is true, a busy recognizer is cancelled and restarted, and results matching the
     * localized "seen" or "not seen" phrases send the same votes as the buttons.
     */
    public class SpeechListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            listening = true;
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            String description = null;
            // The restart only happens while a prompt is active; hideVoteLayout clears listening,
            // which ends this loop.
            if (listening
                    && (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH)) {
                String restartMessage = "restart speech, error = " + error;
                startVoiceListening();
            }
            if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                description = "ERROR_NETWORK_TIMEOUT";
            }
            if (error == SpeechRecognizer.ERROR_NETWORK) {
                description = "ERROR_NETWORK";
            }
            if (error == SpeechRecognizer.ERROR_AUDIO) {
                description = "ERROR_AUDIO";
            }
            if (error == SpeechRecognizer.ERROR_SERVER) {
                description = "ERROR_SERVER";
            }
            if (error == SpeechRecognizer.ERROR_CLIENT) {
                description = "ERROR_CLIENT";
            }
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                description = "ERROR_SPEECH_TIMEOUT";
            }
            if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                description = "ERROR_NO_MATCH";
            }
            // A busy recognizer is handled whatever the value of listening: the current session is
            // cancelled and a new one started.
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                if (sr != null) {
                    sr.cancel();
                }
                startVoiceListening();
                description = "ERROR_RECOGNIZER_BUSY";
            }
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                description = "ERROR_INSUFFICIENT_PERMISSIONS";
            }
            String errorMessage = "error = " + description;
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> strlist = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (strlist != null) {
                // Lower-casing every candidate here and every phrase below makes the checks
                // case-insensitive; a candidate still has to equal a phrase exactly.
                for (int i = 0; i < strlist.size(); i++) {
                    strlist.set(i, strlist.get(i).toLowerCase());
                }
                if (strlist.size() > 0) {
                    String first = strlist.get(0);
                }
                // Positive phrases confirm the POI and negative ones down-vote it, with the same
                // steps as the buttons. Anything else restarts listening while a prompt is active,
                // and a null list restarts it regardless.
                if (strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamseen)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamseen_voice1)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamseen_voice2)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamseen_voice3)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamseen_voice4)
                                .toLowerCase())) {
                    PoibaseApp.clearShutdownHooks();
                    hideVoteLayout();
                    (new Thread() {
                        @Override
                        public void run() {
                            PoibaseApp.instance.getServerClient().confirmPoi(poiId, true);
                        }
                    }).start();
                } else if (strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamnotseen)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamnotseen_voice1)
                                .toLowerCase())
                        || strlist
                        .contains(getString(
                                R.string.str_cockpitactivity_speedcamnotseen_voice2)
                                .toLowerCase())) {
                    PoibaseApp.clearShutdownHooks();
                    hideVoteLayout();
                    (new Thread() {
                        @Override
                        public void run() {
                            PoibaseApp.instance.getServerClient().downVotePoi(poiId);
                        }
                    }).start();
                } else if (listening) {
                    startVoiceListening();
                }
            } else {
                startVoiceListening();
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    public void startVoiceListening() {
        try {
            // Returns without action when recognition is unavailable or sr is null (no permission,
            // or after onStop); exceptions from startListening are printed and swallowed.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                return;
            }

            if (sr != null) {
                sr.startListening(recognizerIntent);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final void moveMarker(GeoCoordinate coordinate) {
        if (positionMarker != null && coordinate != null) {
            // Altitude is zeroed on the passed coordinate object itself before the marker is
            // moved.
            coordinate.setAltitude(0.0);
            positionMarker.setCoordinate(coordinate);
        }
    }

    /**
     * Draws a half-transparent "ZONE" badge showing the rounded distance at the second coordinate.
     * On the first call it creates warningContainer and adds it to the map; on later calls only
     * the first object in the container is removed before the new marker is added.
     */
    @Override
    public void onTargetDistance(GeoCoordinate geoCoordinate, GeoCoordinate geoCoordinate1, int distance) {

        // Rounds to the nearest 10: 347 gives 34.7, which rounds to 35 and becomes 350, while 344
        // becomes 340.
        int roundedDistance = (int) (Math.round(distance / 10.0) * 10);

        if (warningContainer != null) {
            List<MapObject> objects = warningContainer.getAllMapObjects();
            if (objects.size() > 0) {
                MapObject warningObject = objects.get(0);
                warningContainer.removeMapObject(warningObject);
            }
        } else {
            warningContainer = new MapContainer();
            map.addMapObject(warningContainer);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        final float scale = PoibaseApp.instance.getResources().getDisplayMetrics().density;
        String scaleLog = "scale: " + scale;

        // distance text
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0, 0, 0));
        // Three-digit values (above 99 after rounding) get smaller, slightly narrowed text so they
        // fit the badge.
        if (roundedDistance > 99) {
            paint.setTextSize((int) (scale * 14.0F));
            paint.setTextScaleX((float) 0.9);
        } else {
            paint.setTextSize((int) (19.0F * scale));
            paint.setTextScaleX(1.0F);
        }
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Drawable bgImage2 = PoibaseApp.instance.getResources().getDrawable(R.drawable.speedtacho_maxspeed);

        // The badge background is a square of 35 dp converted to pixels by the display density.
        int bitmapSize = (int) (35.0F * scale);
        Bitmap bitmap = AppUtils.drawableToBitmap(bgImage2, bitmapSize, bitmapSize);

        // zone title text
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.rgb(0, 0, 0));
        titlePaint.setTextSize((int) (14.0F * scale));
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextScaleX((float) 0.9);

        Rect bounds = new Rect();
        String title = "ZONE";
        titlePaint.getTextBounds(title, 0, title.length(), bounds);
        // The title strip is the text height plus 20 px of padding.
        int titleHeight = bounds.height() + 5 * 4;

        // Example: at density 2 the badge is 70 px, so the bitmap is 80 px wide and 70 px plus
        // titleHeight tall.
        Bitmap resBitmap = Bitmap.createBitmap(bitmap.getWidth() + 10, // width in pixels
                bitmap.getHeight() + titleHeight, // height in pixels
                Bitmap.Config.ARGB_8888);

        resBitmap.setHasAlpha(true);
        // Starts fully transparent, so the corners outside the rounded rectangle stay see-through.
        resBitmap.eraseColor(Color.argb(0, 0, 0, 0));

        Canvas cv = new Canvas(resBitmap);

        // background white round rect
        Paint shapePaint = new Paint();
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(Color.argb(255, 255, 255, 255));
        shapePaint.setStrokeWidth(1 * scale);
        RectF r = new RectF(0, 0, resBitmap.getWidth(),
                resBitmap.getHeight());
        float roundWidth = 6 * scale, roundHeight = 6 * scale;
        cv.drawRoundRect(r, roundWidth, roundHeight, shapePaint);

        // draw marker semaphore image
        cv.drawBitmap(bitmap, 5, 4, null);

        // border black round rect
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setColor(Color.argb(255, 0, 0, 0));
        shapePaint.setStrokeWidth(1 * scale);
        // The border is inset 2 px at the top and left and 3 px at the bottom and right, which
        // keeps the stroke inside the bitmap.
        r = new RectF(2, 2, resBitmap.getWidth() - 3,
                resBitmap.getHeight() - 3);
        cv.drawRoundRect(r, roundWidth, roundHeight, shapePaint);

        // zone text
        int xPos = (resBitmap.getWidth() - bounds.width()) / 2;
        // Centres the title text horizontally and places it in the strip below the badge.
        int yPos = (resBitmap.getHeight() - 2) - (titleHeight - 2) / 2;
        cv.drawText(title, xPos, yPos + bounds.height() / 2, titlePaint);

        // draw distance
        String message = Integer.toString(roundedDistance);

        bounds = new Rect();
        paint.getTextBounds(message, 0, message.length(), bounds);

        xPos = (resBitmap.getWidth() - bounds.width()) / 2;
        // Centres the distance inside the badge area and shifts it 4 px lower.
        yPos = (bitmap.getHeight() - bounds.height()) / 2;
        cv.drawText(message, xPos, yPos + bounds.height() + 2 + 2,
                paint);

        Image image = new Image();
        image.setBitmap(resBitmap);
        bitmap.recycle();
        resBitmap.recycle();

        MapMarker marker = new MapMarker(geoCoordinate1, image);

        // Half transparency keeps the map beneath the badge visible.
        marker.setTransparency(0.5F);
        warningContainer.addMapObject(marker);
    }

    public synchronized void setActionBarHidden(boolean hide) {
        // Acts only on a change. The flag is stored before the search check, so without search
        // access only the flag changes. With access, the report button is hidden or shown and the
        // action bar fragment is replaced and executed immediately; any exception resets the flag
        // to false.
        if (this.actionBarHidden != hide) {
            this.actionBarHidden = hide;
            if (AccessRules.isSearchAllowed() == false) {
                return;
            }
            try {
                FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                Button reportButton = this.findViewById(R.id.btn_report);

                if (reportButton != null) {
                    if (hide) {
                        reportButton.setVisibility(View.INVISIBLE);
                    } else {
                        reportButton.setVisibility(View.VISIBLE);
                    }
                }

                if (hide) {
                    ft.replace(R.id.fragment_actionbar,
                            new ActionBarFragment());
                } else {
                    ft.replace(R.id.fragment_actionbar,
                            new ActionBarFragment());
                }

                ft.commit();
                fm.executePendingTransactions();
            } catch (Exception ex) {
                this.actionBarHidden = false;
            }
        }
    }

    @Override
    public void onApproachSpeed(int limit, int remaining, int distance) {
        String message = "onUpdateAnnounceLimit.." + remaining;

        ImageView maxSpeedImage = this.findViewById(R.id.image_maxspeed_announce);
        TextView maxSpeedView = this.findViewById(R.id.maxspeed_kmh_announce);
        RoundProgress progress = findViewById(R.id.maxspeed_announce_progress);

        // A remaining value of zero or less hides the whole announce group.
        if (remaining <= 0) {
            progress.setVisibility(View.INVISIBLE);
            maxSpeedImage.setVisibility(View.GONE);
            maxSpeedView.setVisibility(View.GONE);
        } else {
            // The text and size change only when the limit differs from what is shown; limits
            // above 99 use 22 dp narrowed text, others 26 dp.
            if (maxSpeedView.getText().toString().compareTo(Integer.toString(limit)) != 0) {
                maxSpeedView.setText(Integer.toString(limit));
                if (limit > 99) {
                    maxSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    maxSpeedView.setTextScaleX((float) 0.9);
                } else {
                    maxSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                    maxSpeedView.setTextScaleX(1);
                }
            }

            // Share of the remaining value already covered, in percent. Example: remaining 500 and
            // distance 200 give 300/500 × 100 = 60.
            float f = (float) (remaining - distance) / (float) remaining * 100f;
            String angle = "sweepAngle: " + f;
            progress.setProgress((int) f);

            maxSpeedImage.setVisibility(View.VISIBLE);
            maxSpeedView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSpeedState(boolean speedUp, int limit, boolean mobile) {
        ImageView maxSpeedImage = this.findViewById(R.id.image_maxspeed);
        TextView maxSpeedView = this.findViewById(R.id.maxspeed_kmh);
        ImageView speedTacho = this.findViewById(R.id.image_speedtacho);
        ImageView speedTachoWarning = this.findViewById(R.id.image_speedtacho_warning);

        // With speedUp false, the views are reset only while the limit sign is visible; otherwise
        // nothing changes.
        if (!speedUp && maxSpeedView.getVisibility() == View.VISIBLE) {
            maxSpeedImage.setVisibility(View.GONE);
            maxSpeedView.setVisibility(View.GONE);
            speedTachoWarning.setVisibility(View.GONE);
            speedTacho.setVisibility(View.VISIBLE);
        } else if (speedUp) {
            if (AppSettings.useMph.getDefaultValue()) {
                // Converts to mph and rounds to tens: 130 / 1.609344 ≈ 80.8, divided by 10 gives
                // 8.08, which rounds to 8 and becomes 80.
                limit = (int) (Math.round(limit / 1.609344 / 10.0) * 10);
            }

            maxSpeedView.setText(Integer.toString(limit));
            if (limit > 99) {
                maxSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                maxSpeedView.setTextScaleX((float) 0.9);
            } else {
                maxSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                maxSpeedView.setTextScaleX(1);
            }

            // mobile selects the warning tacho image; otherwise the normal tacho is shown.
            if (mobile) {
                speedTacho.setVisibility(View.GONE);
                speedTachoWarning.setVisibility(View.VISIBLE);
            } else {
                speedTachoWarning.setVisibility(View.GONE);
                speedTacho.setVisibility(View.VISIBLE);
            }

            maxSpeedImage.setVisibility(View.VISIBLE);
            maxSpeedView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateSpeedText(Location location, int speed) {
        TextView kmhText = this.findViewById(R.id.tacho);

        // Speeds of 300 or more and a NaN location speed are ignored.
        if (kmhText != null && !Double.isNaN(location.getSpeed()) && speed < 300) {
            if (AppSettings.useMph.getDefaultValue()) {
                // With mph set, 100 becomes round(62.14) = 62.
                speed = (int) Math.round(speed / 1.609344);
            }

            // The view is only touched when the text changes; three-digit values are drawn
            // slightly narrower.
            if (kmhText.getText().toString().compareTo(Integer.toString(speed)) != 0) {
                if (speed > 99) {
                    kmhText.setTextScaleX((float) 0.95);
                } else {
                    kmhText.setTextScaleX(1.0F);
                }

                kmhText.setText("" + speed);
            }

        }
    }

    @Override
    public void onRoadMatched(Location location, RoadElement roadElement, RouteManager.RoutePoint routePoint) {

        if (location != null) {
            // Fixes within 1 m of the last accepted one only refresh the speed text. lastLocation
            // is left in place, so slow drift builds up until it exceeds 1 m.
            if (lastLocation != null && location.distanceTo(lastLocation) < 1) {
                updateSpeedText(location, (int) Math.round(GeoUtils.msToKmh(location.getSpeed())));
                return;
            }

            lastLocation = location;
        } else {
            return;
        }

        // Without an initialized map engine, lastLocation is already updated but nothing else
        // happens.
        if (!MapEngine.isInitialized()) {
            return;
        }

        int speed = (int) Math.round(GeoUtils.msToKmh(location.getSpeed()));
        GeoCoordinate geoCoordinate = new GeoCoordinate(location.getLatitude(), location.getLongitude());

        // On a route with geometry, guidance pauses when the RouteOrigin position is closer than
        // GeoUtils.distanceAtSpeed(speed, 3). Navigation stops and the route is redrawn when the
        // last geometry point is that close, and routePoint is then nulled before updateRouteInfo.
        if (RouteManager.currentRoute != null && RouteManager.currentRoute.getRoute() != null && RouteManager.currentRoute.getRoute().getRouteGeometry() != null) {
            final OfferParser.Offer offer = RouteOrigin.getCurrentPosition();

            if (offer != null && geoCoordinate.distanceTo(offer.getCoordinate()) < GeoUtils.distanceAtSpeed(speed, 3)) {
                RouteManager.setGuidancePaused(true);
            }

            GeoCoordinate last = RouteManager.currentRoute.getRoute().getRouteGeometry().get(RouteManager.currentRoute.getRoute().getRouteGeometry().size() - 1);
            if (geoCoordinate.distanceTo(last) < GeoUtils.distanceAtSpeed(speed, 3)) {
                GpsStatus.stopNavigation(true);
                updateRoute();
                routePoint = null;
            }
        }

        if (RouteManager.currentRoute != null) {
            RouteManager.updateRouteInfo(this, routePoint, location, roadElement);
        }

        moveMarker(geoCoordinate);
        // With no map, or while PoibaseApp.serviceRunning is set, only the marker moves; the speed
        // text, camera and scheme updates are skipped.
        if (map == null || PoibaseApp.serviceRunning) {
            return;
        }

        long now = location.getTime();
        updateSpeedText(location, speed);

        if (map != null) {
            // In manual map mode the camera is left alone; only the marker rotation and the scheme
            // below are updated.
            if (!cockpitHelper.manualMapMode) {
                double targetZoom;
                if (autoZoom) {
                    // Drops one zoom level per 20 km/h below the maximum, truncated, and adds one
                    // level with a hidden action bar. The result is then clamped to at least
                    // zoomThreshold+1 (flat) or +3 (3D) and at most max-3, and because the min
                    // comes last it never exceeds max-3. Example: with a maximum of 20, anything
                    // up to 60 km/h ends at 17.
                    targetZoom = (int) (map.getMaxZoomLevel() - speed / 20.0);
                    if (isActionBarHidden()) {
                        targetZoom++;
                    }

                    double minimumZoom = flatMarker ? MapController.zoomThreshold + 1 : MapController.zoomThreshold + 3;

                    targetZoom = Math.max(targetZoom, minimumZoom);
                    targetZoom = Math.min(targetZoom, map.getMaxZoomLevel() - 3.0);
                } else {
                    // -1 marks "no zoom target" for the animation check below and is passed on
                    // unchanged to setCenter.
                    targetZoom = -1.0;
                }

                float targetOrientation = rotateWithBearing ? location.getBearing() : 0;

                // Below 0.8 m/s, or with no speed, the orientation is marked -1 just as the zoom
                // is marked when autoZoom is off.
                if (Double.isNaN(location.getSpeed()) || location.getSpeed() < 0.8) {
                    targetOrientation = -1;
                }

                // A transform centre at half the width and three quarters of the height keeps the
                // position in the lower part of the view.
                map.setTransformCenter(new PointF(map.getWidth() / 2.0F, map.getHeight() / 4.0F * 3.0F));
                Map.Animation animation = Map.Animation.LINEAR;
                // Animation is dropped when skipSmallAnimations is on and both the zoom change is
                // below one level (or there is none) and the rotation change is below 15° (or
                // there is none).
                if (AppSettings.skipSmallAnimations.getDefaultValue()
                        && (Math.abs(targetZoom - map.getZoomLevel()) < 1 || targetZoom == -1)
                        && (GeoUtils.angleDifference((int) targetOrientation, (int) map.getOrientation()) < 15 || targetOrientation == -1)) {
                    animation = Map.Animation.NONE;
                }
                // The tilt is 0 for the flat marker and 73° for the 3D one.
                map.setCenter(geoCoordinate, animation, targetZoom, targetOrientation, flatMarker ? 0.0F : 73.0F);

                cockpitHelper.refreshTiles(map.getBoundingBox(), false);
            }

            // When the map doesn't turn with the heading, or in manual mode, the icon is rotated
            // by the bearing minus the map orientation instead. The bitmap is only re-rendered
            // when that whole-degree value changes.
            if (!rotateWithBearing || cockpitHelper.manualMapMode) {
                int newRotation = (int) (location.getBearing() - map.getOrientation());

                if (newRotation != markerRotation) {
                    markerRotation = newRotation;

                    if (!flatMarker) {
                        markerImage.setBitmap(GeoUtils.rotateBitmap(markerBitmap3d, markerRotation));
                    } else {
                        markerImage.setBitmap(GeoUtils.rotateBitmap(markerBitmap, markerRotation));
                    }

                    if (positionMarker != null) {
                        positionMarker.setIcon(markerImage);
                    }
                }
            }

            // Scheme 4 lets AppUtils.updateMapScheme switch the scheme by position and time, and
            // the stored time is refreshed whenever it reports true.
            if (AppSettings.mapScheme == 4) {
                if (AppUtils.updateMapScheme(map, location.getLatitude(), location.getLongitude(), lastAnnounceTime)) {
                    lastAnnounceTime = AppUtils.getTimeOrDefault(new Date(), 0L);
                }
            }

        }
    }

    public final void showSpeedCamInfo(final Poi poi) {
        // Needs a bound service, a last location and a valid non-null poi. A NullPointerException
        // from getLastLocation counts as no location.
        if (serviceBinder == null) {
            return;
        }

        if (poi != null && !poi.isValid()) {
            return;
        }

        Location service = null;
        try {
            service = serviceBinder.getLastLocation();
        } catch (NullPointerException ex) {
        }

        if (service != null && poi != null) {

            final Location loc = service;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (poi != null) {
                        // The layer is built off the UI thread, using the current speed converted
                        // to km/h and truncated.
                        CacheManager.mapLayerCache.createLayer(cockpitHelper, poi, (int) GeoUtils.msToKmh(loc.getSpeed()), true, true, true);
                    }
                }
            })).start();
        }
    }

    /**
     * Runs in two phases. On the calling thread it looks up the first alert's POI, and when the
     * shown icon's tag differs from the category's poiId it loads the category bitmap if an icon
     * file exists. On the UI thread it then applies the icon, progress, warning frame colours,
     * tacho image and action bar state; with an empty list it resets them and schedules the prompt
     * to hide.
     */
    @Override
    public void onPoiList(List<PoiAlert> poiAlerts) {

        final List<PoiAlert> finalAlerts = poiAlerts;

        // trigger only first
        Poi poi = null;
        Category category = null;
        AtomicBoolean bypassCategoryShow = new AtomicBoolean(false);
        Bitmap bitmap = null;

        ImageView speedcamImage = this.findViewById(R.id.speedcam_image);
        if (poiAlerts.size() > 0 && speedcamImage != null) {
            poi = CacheManager.routeCache.findPoi(poiAlerts.get(0).poiId);
            if (poi != null) {
                category = poi.getPrimaryCategory();
                if (category != null &&
                        (speedcamImage.getDrawable() == null
                                || speedcamImage.getTag() == null
                                || (int) speedcamImage.getTag() != category.poiId)) {

                    bypassCategoryShow.set(category.hasIconFile());
                    if (bypassCategoryShow.get()) {
                        bitmap = category.loadBitmap();
                    }
                }
            }
        }

        final Poi poiFinal = poi;
        final Category categoryFinal = category;
        final Bitmap bitmapFinal = bitmap;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView speedcamImage = findViewById(R.id.speedcam_image);
                ProgressBar speedBar = (android.widget.ProgressBar) findViewById(R.id.approachbar);
                LinearLayout vl = findViewById(R.id.vote_layout);
                FrameLayout flWarning = findViewById(R.id.cockpitinstrumentsframe);
                ImageView speedTacho = findViewById(R.id.image_speedtacho);
                ImageView speedTachoWarning = findViewById(R.id.image_speedtacho_warning);

                if (finalAlerts.size() > 0) {

                    if (speedcamImage != null && poiFinal != null && categoryFinal != null) {
                        if (categoryFinal.isSpeedcams()) {
                            // Speed camera categories can cancel the whole update: stationary ones
                            // when showStationaryCamIcon is off, and potentially mobile ones when
                            // showMobileCamIcon is off. The early return also skips the progress,
                            // frame and action bar steps.
                            if (!AppSettings.showStationaryCamIcon.getDefaultValue() && !categoryFinal.isPotentialMobile()) {
                                return;
                            }
                            if (!AppSettings.showMobileCamIcon.getDefaultValue() && categoryFinal.isPotentialMobile()) {
                                return;
                            }
                        }

                        // A new alert cancels any pending hide timer, so the prompt stays up while
                        // alerts continue.
                        synchronized (timerLock) {
                            if (voteTimer != null) {
                                voteTimer.cancel();
                                voteTimer = null;
                            }
                        }

                        // The tag holds the category poiId, so the image is only replaced when the
                        // category changes; without a loaded bitmap the stationary camera drawable
                        // is used.
                        if (speedcamImage.getDrawable() == null
                                || speedcamImage.getTag() == null
                                || (int) speedcamImage.getTag() != categoryFinal.poiId) {

                            speedcamImage.setTag(categoryFinal.poiId);
                            if (bitmapFinal == null) {
                                speedcamImage.setImageResource(R.drawable.ic_speedcam_dach_stationary);
                            } else {
                                speedcamImage.setImageBitmap(bitmapFinal);
                            }
                        }
                    }

                    if (speedBar != null) {
                        WarnerRouteManager.instance.updateProgress(speedBar, poiFinal, finalAlerts.get(0));
                    }

                    if (flWarning != null) {
                        flWarning.setVisibility(View.VISIBLE);

                        LinearLayout ll = (LinearLayout) flWarning.findViewById(R.id.LinearLayout1);
                        LinearLayout lo = (LinearLayout) findViewById(R.id.layout_warning_fragment);

                        if (ll != null && lo != null) {
                            // Frame background: scheme 4 follows the sun at the service's last
                            // location (black while the sun is above the horizon, the background
                            // colour otherwise), scheme 1 uses the background colour and scheme 2
                            // black; any other scheme leaves it as it is.
                            if (AppSettings.mapScheme == 4) {
                                if (serviceBinder != null) {
                                    Location location = serviceBinder.getLastLocation();
                                    if (location != null) {
                                        if (AppUtils.isSunAboveHorizon(location.getLatitude(), location.getLongitude())) {
                                            ll.setBackgroundColor(getResources().getColor(R.color.black));
                                            lo.setBackgroundColor(getResources().getColor(R.color.black));
                                        } else {
                                            ll.setBackgroundColor(getResources().getColor(R.color.background));
                                            lo.setBackgroundColor(getResources().getColor(R.color.background));
                                        }
                                    }
                                }
                            } else if (AppSettings.mapScheme == 1) {
                                ll.setBackgroundColor(getResources().getColor(R.color.background));
                                lo.setBackgroundColor(getResources().getColor(R.color.background));
                            } else if (AppSettings.mapScheme == 2) {
                                ll.setBackgroundColor(getResources().getColor(R.color.black));
                                lo.setBackgroundColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                    // Unless hideTachoWarning is set, flag 4 on the first alert switches to the
                    // warning tacho and any other alert restores the normal one.
                    if (AppSettings.hideTachoWarning.getDefaultValue() == false
                            && speedTacho != null && speedTachoWarning != null) {
                        if (finalAlerts.get(0).hasFlag(4)) {
                            speedTacho.setVisibility(View.GONE);
                            speedTachoWarning.setVisibility(View.VISIBLE);
                        } else {
                            speedTachoWarning.setVisibility(View.GONE);
                            speedTacho.setVisibility(View.VISIBLE);
                        }
                    }

                    setActionBarHidden(true);

                    // When the category is on an active warner route, the warning title is
                    // replaced with a fixed label.
                    if (categoryFinal != null && WarnerRouteManager.instance.isOnActiveRoute(categoryFinal.poiId)) {
                        TextView textView = CockpitActivity.this.findViewById(R.id.titleTextWarning);
                        if (textView != null) {
                            textView.setText("DIESEL FAHRVERBOT");
                        }
                    }
                } else {

                    if (speedcamImage != null) {
                        // Clearing the image and its tag makes the next alert load its icon again.
                        speedcamImage.setImageDrawable(null);
                        speedcamImage.setTag(null);
                    }

                    if (flWarning != null && flWarning.getVisibility() != View.GONE) {
                        flWarning.setVisibility(View.GONE);

                        if (!AppSettings.hideTachoWarning.getDefaultValue()) {
                            if (speedTacho != null && speedTachoWarning != null) {
                                speedTachoWarning.setVisibility(View.GONE);
                                speedTacho.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    setActionBarHidden(false);

                    // hide a still visible vote layout after a delay
                    if (voteTimer == null && vl.getVisibility() == View.VISIBLE) {
                        // The delay is 12000 ms. hideVoteLayout nulls voteTimer again, so a later
                        // empty list can schedule a new timer.
                        final TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                hideVoteLayout();
                            }
                        };
                        synchronized (timerLock) {
                            voteTimer = new Timer();
                            voteTimer.schedule(task, 12000);
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onPoiAlert(final PoiAlert poiAlert) {
        // Null alerts and alerts whose cached POI is invalid are dropped; an alert with no cached
        // POI still goes on with a null poi.
        if (poiAlert == null) {
            return;
        }

        final Poi poi = CacheManager.routeCache.findPoi(poiAlert.poiId);
        if (poi != null) {
            if (!poi.isValid()) {
                return;
            }
        }

        this.runOnUiThread(new CockpitActivity$VoteRunnable(this, poiAlert, poi));
    }

    // selects marker style and map rotation for the cockpit mode
    public final void setMapMode(int mode) {
        // Mode 0 rotates with a flat marker, mode 1 stays north-up with a flat marker and mode 2
        // rotates with the 3D marker. Any other value keeps the current flags, which on a fresh
        // activity are rotate and 3D.
        switch (mode) {
            case 0:
                rotateWithBearing = true;
                flatMarker = true;
                break;
            case 1:
                rotateWithBearing = false;
                flatMarker = true;
                break;
            case 2:
                rotateWithBearing = true;
                flatMarker = false;
                break;
            default:
                break;
        }
    }

    /**
     * Three-way Boolean: true shows the panel with the poi, false closes it, and null only applies
     * a new weight. Landscape splits the space by width and portrait by height, and nothing
     * happens unless both the nav bar fragment and the info fragment exist.
     */
    public final void toggleInfoPanel(Boolean visible, Poi poi, float weight) {
        FragmentManager fm = getSupportFragmentManager();
        NavigationBarFragment actionBarFragment = (NavigationBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navbar);
        PoiInfoFragment infoFragment = ((PoiInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info));

        if (infoFragment == null || actionBarFragment == null) {
            return;
        }

        LinearLayout layout;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout = (LinearLayout) findViewById(R.id.main_map_layout_landscape);
        } else {
            layout = (LinearLayout) findViewById(R.id.main_map_layout);
        }

        if (visible != null) {
            Button zoomIn = (Button) this.findViewById(R.id.zoom_in);
            Button zoomOut = (Button) this.findViewById(R.id.zoom_out);
            Button zoomAuto = (Button) this.findViewById(R.id.zoom_auto);

            // Showing hides the zoom buttons and the nav bar and gives the map 1 - poiDetailsSize;
            // for example, a size of 0.4 leaves 0.6 for the map.
            if (visible) {
                zoomIn.setVisibility(View.INVISIBLE);
                zoomOut.setVisibility(View.INVISIBLE);
                zoomAuto.setVisibility(View.INVISIBLE);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    AppUtils.setWidthWeight(layout, 1.0F - AppSettings.poiDetailsSize);
                    AppUtils.setWidthWeight(infoFragment.getView(), AppSettings.poiDetailsSize);
                } else {
                    AppUtils.setHeightWeight(layout, 1.0F - AppSettings.poiDetailsSize);
                    AppUtils.setHeightWeight(infoFragment.getView(), AppSettings.poiDetailsSize);
                }

                final FragmentTransaction ft = fm.beginTransaction();
                ft.hide(actionBarFragment);
                ft.show(infoFragment);
                ft.commit();

                infoFragment.showPoi(poi);

            } else {
                // Closing gives the map the full weight of 1 and restores the zoom buttons and the
                // nav bar.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    AppUtils.setWidthWeight(layout, 1.0F);
                } else {
                    AppUtils.setHeightWeight(layout, 1.0F);
                }

                zoomIn.setVisibility(View.VISIBLE);
                zoomOut.setVisibility(View.VISIBLE);
                zoomAuto.setVisibility(View.VISIBLE);

                final FragmentTransaction ft = fm.beginTransaction();
                ft.show(actionBarFragment);
                ft.hide(infoFragment);
                ft.commit();
            }
        } else {
            // A null value stores the new weight in poiDetailsSize, applies it to both views and
            // saves it on a worker thread.
            AppSettings.poiDetailsSize = weight;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AppUtils.setWidthWeight(infoFragment.getView(), AppSettings.poiDetailsSize);
                AppUtils.setWidthWeight(layout, 1.0F - AppSettings.poiDetailsSize);
            } else {
                AppUtils.setHeightWeight(infoFragment.getView(), AppSettings.poiDetailsSize);
                AppUtils.setHeightWeight(layout, 1.0F - AppSettings.poiDetailsSize);
            }

            (new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    AppSettings.savePoiDetailsSize(CockpitActivity.this, AppSettings.poiDetailsSize);
                }
            })).start();
        }
    }

    @Override
    public void updateInfoPanelHeight(float infoPanelHeightRatio) {
        // The screen length is the width when rotated by 90° or 270° and the height otherwise;
        // both cases subtract the same 48 dp.
        final int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

        int denominator, translateY;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            denominator = getResources().getDisplayMetrics().widthPixels;
            translateY = AppUtils.dpToPx(this, 48);
        } else {
            denominator = getResources().getDisplayMetrics().heightPixels;
            translateY = AppUtils.dpToPx(this, 48);
        }

        float pixels = denominator;
        float height = infoPanelHeightRatio;

        // Example: height 2000 px, 48 dp = 144 px and a ratio of 0.3 give 1 - (1400 - 144) / 2000
        // = 0.372.
        float weight = 1.0F - ((1 - height) * pixels - translateY) / pixels;
        toggleInfoPanel(null, null, weight);
    }

    @Override
    public void onActionBarReset() {

    }
}
