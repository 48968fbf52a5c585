/*
 * Shared base for the app's screens, covering locale set-up, the screen lifecycle, permissions,
 * the petrol/camping action button and a loading dialog. Each resume registers the charging
 * receiver and records the screen in static weak references. It builds an orientation listener for
 * the landscape reminder, then starts either the license check or the permission flow. In that
 * flow, checkPermissions asks for runtime permissions first and the overlay permission only when
 * nothing is missing, and onRequestPermissionsResult resets the shared flags. The dialog helpers
 * all work on the one progressDialog field, always from the UI thread.
 */
package app.gui.cockpit;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import campingplus.poibase.de.R;

import com.jakewharton.processphoenix.ProcessPhoenix;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CheckLicenseActivity;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.gui.LicenseActivity;
import de.calrenix.poibase.gui.LoginActivity;
import de.calrenix.poibase.gui.NavigationBarFragment;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.TeaserActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.GeoUtils;
import app.destinations.LoadingDialog;
import app.destinations.LocaleHelper;
import app.destinations.RouteManager;
import app.petrol.routeinfo.RouteOrigin;
import app.camping.FilterItem;
import app.camping.CampingFilters;
import app.camping.CampingFilters.FilterState2;
import app.camping.CampingFilters.PlaceType;
import app.camping.CampingFilters.RatingStore;
import app.util.DebugLog;
import app.locale.CipherUtils;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.CacheLitresSetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.PoiSearchRadius;
import app.settings.range.RadiusPoisSetting;
import app.settings.range.SpritSortSetting;
import app.settings.ui.SettingsSliderDialog;
import app.billing.BillingHelper;
import app.billing.BillingHelper2;
import poi.filter.CategoryFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in checkPermissions and never reset by this class, so each activity instance runs the
     * permission check at most once.
     */
    public boolean permissionCheckStarted = false;
    /**
     * Static, so it is shared by every screen: it is true while the runtime permission request or
     * the overlay dialog is open and blocks checkPermissions on any screen. It is cleared for
     * request code 4 in onRequestPermissionsResult and by either overlay dialog button.
     */
    public static boolean permissionDialogShown = false;

    /**
     * Held by toggleProgressDialog only while it posts its runnable; the dialog work itself runs
     * later on the UI thread, outside the lock.
     */
    public final Object lock = new Object();
    /**
     * True from onPause until the next onResume; this class only writes it.
     */
    public boolean paused = false;
    /**
     * The single loading dialog used by all the progress helpers; it is created, replaced and
     * dismissed only inside runnables posted to the UI thread.
     */
    public LoadingDialog progressDialog;
    /**
     * Snapshot taken before permissions are requested; onRequestPermissionsResult compares it with
     * a fresh list to see what was granted meanwhile.
     */
    public ArrayList<String> missingPermissions;

    @Override
    public void attachBaseContext(Context newBase) {
        boolean applied = LocaleHelper.applyLanguage(newBase);
        // A true result from LocaleHelper.applyLanguage selects Locale.US and false selects
        // Locale.GERMANY; the context CipherUtils.wrapContext returns for that locale is the one
        // attached, so resources resolve through it.
        Locale currentLoc = applied ? Locale.US : Locale.GERMANY;

        super.attachBaseContext(CipherUtils.wrapContext(newBase, currentLoc));
    }

    /**
     * onActivityResult dispatches on these codes: the two billing codes go to the billing helper,
     * the license code comes from CheckLicenseActivity and the filter code rebuilds the category
     * filter.
     */
    private final static int REQUEST_CODE_BILLING = 1001;
    private final static int REQUEST_CODE_SUBSCRIPTION = 1002;
    private final static int REQUEST_CODE_IAP2018_LICENSE = 22381;
    private final static int REQUEST_CODE_IAP2018_FILTER = 236;

    /**
     * Registered in onResume and unregistered in onPause, so it only acts while this screen is in
     * the foreground.
     */
    public BroadcastReceiver powerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_POWER_CONNECTED))
            {
                // Beim laden/ aufladen des Geräts immer an
                if (AppSettings.screenOnWhileCharging.isEnabled())
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
            {
                // The flag is cleared only while the setting is on, mirroring the connect branch.
                if (AppSettings.screenOnWhileCharging.isEnabled())
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * Returns false here; onCreate requests the app instance only if this returns true and
     * AppSettings.backgroundMonitoring is not 3.
     */
    public boolean shouldRequestInstance()
    {
        return false;
    }

    /**
     * Picks one of four actions. If POIs are enabled without camping or pro rights, a confirm
     * dialog switches the online state through MapController.applyOnlineState and then re-enters
     * here with the same arguments. A route with a current RouteOrigin starts navigation. A route
     * alone is recalculated. With no route, a slider dialog collects radius and litres. httpMode
     * is only forwarded on that re-entry.
     */
    public final void handlePetrolButton(final Button button, final MapController controller, final boolean httpMode)
    {
        if (OnlineOfflineSettings.getInstance().isPoisEnabled() && !AppUtils.isCampingOrProAllowed())
        {
            ConfirmDialog cd = new ConfirmDialog(this, PoibaseApp.instance.getString(R.string.petrolSwitchToPoiOnlineMode), ConfirmDialog.DialogButtons.twoButtons);
            cd.positiveText = getString(R.string.str_yes);
            cd.negativeText = getString(R.string.str_no);
            cd.listener = new ConfirmDialog.ConfirmListener()
            {

                @Override
                public void onPositive(Boolean param1)
                {
                    MapController.applyOnlineState(controller, false, null, true);
                    delegatePetrolButton(BaseActivity.this, button, controller, httpMode);
                }

                @Override
                public void onNegative(Boolean param1)
                {

                }
            };
            cd.show();
        }
        else if (RouteManager.currentRoute != null && RouteOrigin.hasCurrent())
        {
            RouteManager.startNavigation(this, false, false);
        }
        else if (RouteManager.currentRoute != null)
        {
            // Guidance is paused before the route is recalculated for the petrol search.
            RouteManager.setGuidancePaused(true);

            // Outside the main screen, the extras hand the petrol route calculation to
            // POIbaseMainActivity; on the main screen it runs here with the current route's
            // waypoints.
            if (!(this instanceof POIbaseMainActivity))
            {
                Intent i = new Intent(this, POIbaseMainActivity.class);
                i.putExtra("showApp", true);
                i.putExtra("lockAutoCockpit", true);
                i.putExtra("startPetrolRouteCalc", true);

                startActivity(i);
            }
            else
            {
                RouteManager.calculateRoute2(this, RouteManager.currentRoute.getRoute().getRouteWaypoints(), 65535, RouteManager.RecalcMode.YES, true);
            }
        }
        else
        {
            // Seeds both slider settings from their validated source settings, so the dialog opens
            // at the current radius and litres.
            RadiusPoisSetting.getInstance().value = PoiSearchRadius.getInstance().getValidValue();
            CacheLitresSetting.getInstance().value = LitresToFillRouteSetting.getInstance().getValidValue();

            SettingsSliderDialog dialog = new SettingsSliderDialog(RadiusPoisSetting.getInstance(),
                    RadiusPoisSetting.getInstance().getTitle());

            dialog.sliders.add(CacheLitresSetting.getInstance());

            // Confirming calls RouteStarter.onConfirm, which calculates a route; cancelling does
            // nothing.
            dialog.show(this, PoibaseApp.instance.getString(R.string.petrolDialogSearchInRadius),
                    PoibaseApp.instance.getString(R.string.cancel), new RouteStarter(this));
        }
    }

    /**
     * true shows a spinner dialog with the standard message, false dismisses it (see
     * showProgressDialog).
     */
    public void showLoadingDialog(boolean start)
    {
        showProgressDialog(start, getString(R.string.dialog_message_1));
    }

    /**
     * For the billing codes, billing setup is restarted and the result is handed to the helper
     * once setup succeeds. A failed setup waits 300 ms and reruns this method with the same
     * arguments, which starts setup again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        DebugLog.log("onActivityResult..", requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_BILLING || requestCode == REQUEST_CODE_SUBSCRIPTION)
        {
            BillingHelper2.startSetup(this, new BillingHelper2.SetupListener()
            {
                @Override
                public void onSetupFailed(BillingHelper billingHelper)
                {
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    onActivityResult(requestCode, resultCode, data);
                }

                @Override
                public void onSetupSucceeded(BillingHelper billingHelper)
                {
                    billingHelper.handleActivityResult(requestCode, resultCode, data);
                }
            });
        }
        else if (requestCode == REQUEST_CODE_IAP2018_FILTER)
        {
            // Reuses the poi updater's cached filter; with none cached, a new filter is created
            // and stored on the updater first.
            FilterItem minFilter = CampingFilters.INSTANCE.getMinCategoryFilter();

            CategoryFilter filter = PoibaseApp.instance.getPoiUpdater().getCache() != null ? PoibaseApp.instance.getPoiUpdater().getCache()
                    : (PoibaseApp.instance.getPoiUpdater().categoryFilter = new CategoryFilter());

            // With a minimum rating set, the filter is rebuilt from scratch: with progress 3,
            // entries rated 3, 4 and 5 stars are selected and a 2-star entry is not. With no
            // minimum, the filter keeps its current selection.
            if (minFilter != null)
            {
                filter.clear();

                for (final RatingStore.RatingEntry selectedItem : CampingFilters.ratingStore.campingRatings)
                {
                    if (selectedItem.stars >= minFilter.progress)
                    {
                        DebugLog.concat("Sterne selektiert: ").append(selectedItem.id).toString();
                        filter.setSelected(selectedItem.id, true);
                    }
                }
            }

            // Filters are saved only while a list type is chosen.
            if (CampingFilters.state.listType != PlaceType.NOTHING)
                CampingFilters.state.saveFilters();

            PoibaseApp.instance.getPoiUpdater().categoryFilter = filter;
        }
        else if (requestCode == REQUEST_CODE_IAP2018_LICENSE)
        {
            DebugLog.log("resultCode: ", resultCode);

            // resultCode 0 (RESULT_CANCELED) keeps this screen open; any other value, including
            // RESULT_OK (-1), finishes it.
            if (resultCode != 0)
            {
                finish();
            }
        }
    }

    /**
     * Runs after each setContentView, so the back button is set up against the new view hierarchy.
     */
    @Override
    public void onContentChanged()
    {
        onSupportContentChanged();
        AppUtils.setupBackButton(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // In ProcessPhoenix's restart process nothing here runs, not even super.onCreate.
        if (ProcessPhoenix.isPhoenixProcess(this))
            return;

        boolean requestInstance = shouldRequestInstance() && AppSettings.backgroundMonitoring != 3;

        // The app is initialized before super.onCreate, and the fullscreen flag is set before it
        // too, so both are in place before the window and any fragments are created.
        PoibaseApp.instance.initializeApp(this, requestInstance);

        if (!AppSettings.showStatusBar.isEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Ends the foreground state begun in onResume: the receiver and the orientation sensor are
     * released, so no callbacks arrive while the screen is paused.
     */
    @Override
    public void onPause()
    {
        PoibaseApp.instance.appStarted = false;
        paused = true;
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try
        {
            unregisterReceiver(powerReceiver);
        }
        catch (IllegalArgumentException ex)
        {

        }

        if (orientationListener != null)
            orientationListener.disable();
    }

    /**
     * Only code 4, the one checkPermissions uses, is handled. The decision comes from comparing a
     * fresh missing list with the snapshot: if fine location or storage write was missing before
     * and is not missing now, the process is restarted. For example, [ACCESS_FINE_LOCATION,
     * CAMERA] before and [CAMERA] after triggers the restart.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 4)
        {
            ArrayList<String> missingPermissionsNew = AppUtils.getMissingPermissions(this);

            if (missingPermissions != null && ((missingPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    (missingPermissionsNew == null || !missingPermissionsNew.contains(Manifest.permission.ACCESS_FINE_LOCATION)))
                    || (missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    (missingPermissionsNew == null || !missingPermissionsNew.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)))))
            {
                ProcessPhoenix.triggerRebirth(this);
            }

            // Undoes the proMode and dialog flags that checkPermissions set before asking.
            PoibaseApp.proMode = false;
            permissionDialogShown = false;
        }
    }

    /**
     * The order matters: the receiver is registered, the screen is recorded and the listener is
     * built before the license check or permission flow starts at the end.
     */
    @Override
    public void onResume()
    {
        paused = false;
        super.onResume();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, ifilter);

        PoibaseApp.instance.appStarted = true;
        // Weak references let static holders reach the resumed screen without keeping a finished
        // one in memory.
        currentActivity = new WeakReference<Activity>(this);
        GeoUtils.activityRef = new WeakReference<>(this);

        // A new listener is built on each resume. Each callback returns until at least one of the
        // three toggles has loaded. It disables itself for good once any toggle is on or the
        // install is under 7 days old. In landscape it forces portrait and may show the pro
        // dialog.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                if (!PoibaseApp.instance.speedCamsToggle.isLoaded() && !PoibaseApp.instance.campingToggle.isLoaded() && !PoibaseApp.instance.dieselToggle.isLoaded())
                    return;

                // 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int. A first install
                // time of 0 never counts as a new install.
                boolean newInstall = PoibaseApp.instance.isAnyToggleOn() || (AppUtils.getFirstInstallTime(BaseActivity.this) != 0 && System.currentTimeMillis() - AppUtils.getFirstInstallTime(BaseActivity.this) < 1000 * 60 * 60 * 24 * 7);

                if (PoibaseApp.instance.isAnyToggleOn() || newInstall) //erste 7 Tage Zeitlimit aufgehoben
                {
                    orientationListener.disable();
                    return;
                }

                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Only ROTATION_90 and ROTATION_270 count as landscape; the listener is disabled
                // before the orientation is forced, so it fires once per resume.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                {
                    orientationListener.disable();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    boolean proCondition = false;

                    Long now = new Date().getTime();

                    String msg = "reminder: " + now + " / "
                            + AppSettings.lastLandscapeReminder + " / " + (now - AppSettings.lastLandscapeReminder);

                    // 86,400,000 ms is one day. The timestamp is stored in memory and in
                    // preferences before the dialog shows, so the next reminder waits a full day.
                    // If the last one was 23 hours ago, portrait is still forced but no dialog
                    // appears.
                    if (now - AppSettings.lastLandscapeReminder > 1000 * 60 * 60 * 24)
                    {
                        AppSettings.lastLandscapeReminder = now;
                        PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit()
                                .putLong("key_settings_last_landscape_reminder", AppSettings.lastLandscapeReminder).apply();
                        proCondition = true;
                    }

                    // No reminder on TeaserActivity or before the license is accepted, even though
                    // the timestamp was already updated.
                    if (!(BaseActivity.this instanceof TeaserActivity) && AppSettings.isLicenseAccepted() &&
                            proCondition == true)
                        AppUtils.showProDialog(BaseActivity.this, getString(R.string.str_teaser_landscape), false);
                }
            }
        };

        // The listener runs only without offline access, camping or pro rights, or version code
        // eight, and only if the device can report orientation.
        if (!AppUtils.isOfflineAccess() && !AppUtils.isCampingOrProAllowed() && !AppUtils.isVersionCodeEight() && orientationListener.canDetectOrientation())
        {
            orientationListener.enable();
        }

        PoiwarnerService.hideOverlay();

        // An offline version with neither speed cams nor diesel loaded gets the license check
        // instead of the permission flow; login and license screens skip both.
        if (AppUtils.isOfflineVersion() && !PoibaseApp.instance.speedCamsToggle.isLoaded() && !PoibaseApp.instance.dieselToggle.isLoaded())
        {
            if (!(this instanceof LoginActivity) && !(this instanceof LicenseActivity))
                startActivityForResult(new Intent(this, CheckLicenseActivity.class), REQUEST_CODE_IAP2018_LICENSE);
        }
        else
            checkPermissions();
    }

    @Override
    public void onStart()
    {
        // Transition values 0, 0 turn off the window animation for screens reaching onStart.
        overridePendingTransition(0, 0);
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);

        // The navbar fragment is optional; screens whose layout lacks it skip the update.
        NavigationBarFragment navBar = (NavigationBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navbar);

        if (navBar != null)
            navBar.updateButtonState();
    }

    /**
     * Does anything only for version code eight. The main screen styles its new-POI button as
     * non-camping and the cockpit styles its report button as camping; other screens are left
     * alone.
     */
    public void updateNavButton()
    {
        if (AppUtils.isVersionCodeEight())
        {
            Button updateBtn = null;
            Boolean camping = null;

            if (this instanceof POIbaseMainActivity)
            {
                camping = false;
                updateBtn = (Button) findViewById(R.id.btn_newpoi);
            }
            else if (this instanceof CockpitActivity)
            {
                camping = true;
                updateBtn = (Button) findViewById(R.id.btn_report);
            }

            if (camping != null && updateBtn != null)
                updatePetrolButtonStyle(updateBtn, camping);
        }

    }

    /**
     * Replaced on each onResume and disabled in onPause; its callback disables itself through this
     * field.
     */
    public OrientationEventListener orientationListener;

    public void checkPermissions()
    {
        if (permissionDialogShown || permissionCheckStarted)
            return;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        permissionCheckStarted = true;

        missingPermissions = AppUtils.getMissingPermissions(this);

        // Record-Audio vorerst ignorieren
        if (missingPermissions != null && missingPermissions.size() > 0 && missingPermissions.contains(Manifest.permission.RECORD_AUDIO))
            missingPermissions.remove(Manifest.permission.RECORD_AUDIO);

        // When permissions are requested, the overlay request is not made in this call; because
        // permissionCheckStarted stays true, only a new activity instance checks again.
        if (missingPermissions != null && missingPermissions.size() > 0 && !(missingPermissions.size() == 1 && missingPermissions.contains(Manifest.permission.RECORD_AUDIO)))
        {
            permissionDialogShown = true;
            DebugLog.concat("ask permissions: ").append(missingPermissions.toString()).toString();
            PoibaseApp.proMode = true;
            // Request code 4 links this request to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 4);
        }
        else if (AccessRules.isSearchAllowed())
        {
            requestOverlayPermission(false);
        }
    }

    /**
     * Static weak reference to the most recently resumed screen.
     */
    public static WeakReference<Activity> currentActivity;

    /**
     * Does nothing when overlays are already allowed or before Android M. The forced path marks
     * the dialog as shown and opens a confirm dialog on the UI thread.
     */
    public final void requestOverlayPermission(boolean force)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(PoibaseApp.instance))
        {
            // On Android 8 and later an unforced request waits 2 s on a background thread and then
            // asks again with force, so the dialog does not compete with the screen that is
            // opening; a screen that finished meanwhile asks no more.
            if (!force && Build.VERSION.SDK_INT >= 26)
            {
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        if (!isFinishing())
                            delegateOverlayPermission(BaseActivity.this, true);
                    }
                }.start();
            }
            else
            {
                // Set before the dialog is posted, so checkPermissions on any screen stops until a
                // button clears it.
                permissionDialogShown = true;

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ConfirmDialog cd = new ConfirmDialog(BaseActivity.this, PoibaseApp.instance.getString(R.string.need_systemalert_rights), ConfirmDialog.DialogButtons.twoButtons);
                        cd.listener = new ConfirmDialog.ConfirmListener()
                        {
                            @Override
                            public void onPositive(Boolean confirmed)
                            {
                                // The package: URI opens the overlay settings page of this app
                                // specifically.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(DebugLog.concat("package:").append(PoibaseApp.instance.getPackageName()).toString()));

                                // resolveActivity returns null when no activity handles the
                                // intent; the message shown instead avoids
                                // ActivityNotFoundException.
                                if (intent.resolveActivity(getPackageManager()) != null)
                                {
                                    PoibaseApp.proMode = true;
                                    startActivity(intent);
                                }
                                else
                                    AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.system_alert_popup_error));

                                permissionDialogShown = false;
                            }

                            @Override
                            public void onNegative(Boolean p)
                            {
                                permissionDialogShown = false;
                            }
                        };
                        cd.show();
                    }
                });
            }
        }
    }

    /**
     * Static entry point used by the delayed thread to call back into the waiting screen.
     */
    public static void delegateOverlayPermission(BaseActivity baseActivity, boolean force)
    {
        baseActivity.requestOverlayPermission(force);
    }

    /**
     * Static entry point used by the confirm dialog to re-run the petrol button logic on the same
     * screen.
     */
    public static void delegatePetrolButton(BaseActivity baseActivity, Button button, MapController controller, boolean httpMode)
    {
        baseActivity.handlePetrolButton(button, controller, httpMode);
    }

    /**
     * With keepOpen, the button is handled at once and keepOpen goes on as httpMode. Otherwise a
     * fuel-type choice dialog appears, and BillingCallbackImpl continues from it. With keepOpen
     * false and no controller, nothing happens.
     */
    public void onPetrolButtonPressed(final Button button, final MapController controller,
                                      final boolean keepOpen)
    {
        if (keepOpen)
        {
            handlePetrolButton(button, controller, keepOpen);
        }
        else if (controller != null)
        {
            SpritSortSetting.getInstance().showChoiceDialog(this, new BillingCallbackImpl(this, controller, button, keepOpen));
        }
    }

    /**
     * There are three cases: with no rights the button is hidden, with camping or pro rights it
     * shows a camping icon and filter summary, and with version code eight it shows fuel-type
     * text. camping matters only in the last case.
     */
    public void updatePetrolButtonStyle(Button button, boolean camping)
    {
        if (button != null)
        {
            if (!AccessRules.isBasicAllowed() && !AccessRules.isSearchAllowed() && !AppUtils.isVersionCodeEight() && !AppUtils.isCampingOrProAllowed())
            {
                button.setVisibility(View.GONE);
            }
            else if (AppUtils.isCampingOrProAllowed()) //camping
            {
                CategoryFilter filter = PoibaseApp.instance.getPoiUpdater().getCache() != null ? PoibaseApp.instance.getPoiUpdater().getCache()
                        : (PoibaseApp.instance.getPoiUpdater().categoryFilter = new CategoryFilter());

                // The filter's category type becomes the shared list type, which selects the icon;
                // any other type falls back to btn_camping_main.
                PlaceType curSite = filter.getCategoryType();

                DebugLog.concat("curSite: ").append(curSite.name()).toString();

                CampingFilters.state.setListType(curSite);

                int drawableId = CampingFilters.state.listType == PlaceType.Campingplaetze ? R.drawable.btn_camping3
                        : CampingFilters.state.listType == PlaceType.Stellplaetze ? R.drawable.btn_stellplatz :
                        CampingFilters.state.listType == PlaceType.CaravanMarkt ? R.drawable.btn_camping_haendler
                                : R.drawable.btn_camping_main;

                RelativeLayout.LayoutParams buttonLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
                // 88 dp is converted to pixels and rounded: at density 2.0 it is 176.5, cast to
                // 176 px; at 1.5 it is 132.5, cast to 132 px.
                buttonLayout.width = buttonLayout.height = (int) ((getResources().getDisplayMetrics().density * 88) + 0.5f);
                button.setLayoutParams(buttonLayout);

                button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(PoibaseApp.instance, drawableId), null, null);

                //небольшим буквами
                button.setAllCaps(false);

                button.setTypeface(Typeface.create(button.getTypeface(), Typeface.NORMAL));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                // The filter summary, or a no-filter text, is bold HTML rendered through
                // Html.fromHtml.
                if (CampingFilters.state.listType != PlaceType.NOTHING)
                    button.setText(Html.fromHtml(DebugLog.concat("<b>").append(CampingFilters.state.buildSummary(CampingFilters.state.listType, true)).append("</b>").toString()));
                else
                    button.setText(Html.fromHtml(DebugLog.concat("<b>").append(getString(R.string.no_filter_active)).append("</b>").toString()));

                // The top padding is reused at the bottom, and horizontal padding is removed so
                // the text can use the full square.
                button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingTop());
            }
            else if (AppUtils.isVersionCodeEight())
            {
                String text;

                boolean setOffline;

                // The fuel value maps to text. For a camping button, any value except 0 and 4
                // gives the plan-refuel text. Otherwise 1 is diesel, 2 is Super E5 and 3 is Super
                // E10; 0, 4 and any other value give the generic text and no offline mark. With
                // camping false and value 2, the E5 text is shown.
                if (camping && SpritSortSetting.getInstance().getValidValue() != 0
                        && SpritSortSetting.getInstance().getValidValue() != 4)
                {
                    text = PoibaseApp.instance.getString(R.string.btn_plan_refuel);
                    setOffline = true;
                }
                else if (SpritSortSetting.getInstance().getValidValue() == 1)
                {
                    text = getString(R.string.btn_select_sprit_sort_diesel);
                    setOffline = true;
                }
                else if (SpritSortSetting.getInstance().getValidValue() == 2)
                {
                    text = getString(R.string.btn_select_sprit_sort_supere5);
                    setOffline = true;
                }
                else if (SpritSortSetting.getInstance().getValidValue() != 3)
                {
                    text = getString(R.string.btn_select_sprit_sort);
                    setOffline = false;
                }
                else
                {
                    text = getString(R.string.btn_select_sprit_sort_supere10);
                    setOffline = true;
                }

                // The offline line is added only when a specific fuel was chosen and POIs are
                // enabled.
                if (setOffline && OnlineOfflineSettings.getInstance().isPoisEnabled())
                    text = DebugLog.concat(text, "<br/>(offline)");

                MapController.updateZoomThreshold();

                RelativeLayout.LayoutParams buttonLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
                buttonLayout.width = buttonLayout.height = (int) ((getResources().getDisplayMetrics().density * 88) + 0.5f);
                button.setLayoutParams(buttonLayout);

                // The text-only style drops any icon the camping branch may have set.
                button.setCompoundDrawables(null, null, null, null);

                //небольшим буквами
                button.setAllCaps(false);

                button.setTypeface(Typeface.create(button.getTypeface(), Typeface.NORMAL));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                button.setText(Html.fromHtml(text));

                button.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Unlike showProgressDialog, show true skips a screen that is gone or finishing and shows no
     * message. show false swallows dismiss errors and always clears the field.
     */
    public void toggleProgressDialog(boolean show)
    {
        final WeakReference<BaseActivity> reference = new WeakReference<>(this);

        synchronized (lock)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (show)
                    {
                        BaseActivity activity = null;
                        if (reference != null)
                        {
                            activity = reference.get();
                            if (activity != null && !activity.isFinishing())
                            {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                progressDialog = new LoadingDialog(BaseActivity.this);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            if (progressDialog != null)
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                        }
                        catch (final Exception e)
                        {
                        }
                        finally
                        {
                            progressDialog = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * True only while the reference exists and its activity has not been collected; it does not
     * check finishing.
     */
    public static boolean isActivityAlive(WeakReference<Activity> activityRef)
    {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Unlike toggleProgressDialog, a false toggle dismisses but keeps the field set, so
     * updateProgress and setProgressMessage still post to that dismissed dialog.
     */
    public void showProgressDialog(final boolean toggle, final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (toggle)
                {
                    // A dialog already in progressDialog is dismissed before it is replaced.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = new LoadingDialog(BaseActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);

                    progressDialog.message = message;
                    progressDialog.spinnerMode = true;
                    progressDialog.show();
                }
                else if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    public void updateProgress(final int maxValue, final int value, final String message)
    {
        // The field is checked before posting and again on the UI thread, because a dialog helper
        // may replace or clear it in between. If it was cleared, the message goes to
        // GeoUtils.showStatusBar instead. updateProgress(200, 50) shows 50 of 200, and a null
        // message keeps the current text.
        if (progressDialog != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LoadingDialog dialog = progressDialog;
                    if (dialog != null)
                    {
                        ProgressBar progressBar = dialog.progressBar;
                        if (progressBar != null)
                        {
                            progressBar.setMax(maxValue);
                            dialog.progressBar.setProgress(value);
                        }

                        if (message != null)
                        {
                            TextView messageView = dialog.messageView;
                            if (messageView != null)
                                messageView.setText(message);
                        }
                    }
                    else
                    {
                        GeoUtils.showStatusBar(BaseActivity.this, message);
                    }
                }
            });
        }
    }

    /**
     * Updates only the bar and keeps the current message.
     */
    public void updateProgress(final int maxValue, final int value)
    {
        updateProgress(maxValue, value, null);
    }

    /**
     * Same double check as updateProgress, but with no status-bar fallback when the dialog is
     * gone.
     */
    public void setProgressMessage(final String message)
    {
        if (progressDialog != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LoadingDialog dialog = progressDialog;
                    TextView messageView = dialog != null ? dialog.messageView : null;
                    if (messageView != null)
                        messageView.setText(message);
                }
            });
        }
    }
}
