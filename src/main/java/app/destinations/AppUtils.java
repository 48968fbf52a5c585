/*
 * Gathers the app's shared static helpers. These cover feature and license checks built from
 * integer resources, settings flags and app toggles; device state such as power, battery, Wi-Fi
 * and permissions; dialogs and intents that hand off to navigation apps, the store, login and
 * premium screens; file work such as downloads, asset copies, unzipping and object serialization;
 * and formatting of dates, numbers, sizes and bitmaps. The only static state the class declares is
 * the nextId counter, and most helpers reach the application through PoibaseApp.instance, so that
 * instance must exist before they run. Dialog, view and window helpers belong on the main thread,
 * while the download helpers block on network I/O.
 */
package app.destinations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.settings.AppSettings;
import app.gui.cockpit.BaseActivity;

import app.util.DebugLog;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.RouteWaypoint;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.HelpActivity;
import de.calrenix.poibase.gui.LoginActivity;
import de.calrenix.poibase.gui.PremiumActivity;
import de.calrenix.poibase.gui.TeaserActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Shared counter that starts at 1; being an AtomicInteger, it lets several threads take values
     * from it without extra locking.
     */
    public static final AtomicInteger nextId = new AtomicInteger(1);

    static {
        Pattern.compile("/");
    }

    /**
     * Builds the one-button dialog on the application context rather than an activity and shows it
     * immediately, returning it so the caller can keep a handle.
     */
    public static ConfirmDialog showMessage(String msg) {
        ConfirmDialog dlg = new ConfirmDialog(PoibaseApp.instance, msg, ConfirmDialog.DialogButtons.oneButton);
        dlg.positiveText = "OK";
        dlg.show();
        return dlg;
    }

    /**
     * Posts showMessage to the main looper, so background threads can call this without touching
     * UI objects off the main thread.
     */
    public static void showMessageAsync(String msg) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showMessage(msg);
            }
        });
    }

    /**
     * Replaces any comma with a dot so the text always uses a dot as the decimal separator, e.g.
     * 48.5 gives "48.5".
     */
    public static String toDecimalString(double value) {
        return Double.toString(value).replaceAll(",", ".");
    }

    /**
     * Draws a 300x300 crosshair target: two full-length lines through the centre, then concentric
     * rings of radius 20, 60 and 100 around pixel (150, 150).
     */
    public static Bitmap createTargetBitmap() {
        Bitmap destBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(destBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFA20025"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        c.drawLine(0, destBitmap.getHeight() / 2, destBitmap.getWidth(), destBitmap.getHeight() / 2, paint);
        c.drawLine(destBitmap.getWidth() / 2, 0, destBitmap.getWidth() / 2, destBitmap.getHeight(), paint);

        // The CLEAR transfer mode erases the pixels under the filled circle, so the crosshair
        // lines disappear inside the inner ring before it is stroked again below.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawCircle(destBitmap.getWidth() / 2, destBitmap.getHeight() / 2, 20, paint);

        paint.setColor(Color.parseColor("#FFA20025"));
        paint.setStyle(Paint.Style.STROKE);
        // Resetting the transfer mode to null is required; with CLEAR still set, the following
        // rings would erase pixels instead of drawing them.
        paint.setXfermode(null);
        c.drawCircle(destBitmap.getWidth() / 2, destBitmap.getHeight() / 2, 20, paint);
        c.drawCircle(destBitmap.getWidth() / 2, destBitmap.getHeight() / 2, 60, paint);
        c.drawCircle(destBitmap.getWidth() / 2, destBitmap.getHeight() / 2, 100, paint);

        return destBitmap;
    }

    // true when the battery status is unknown or the device is charging via AC or USB
    public static boolean isPluggedIn(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only returns
        // the last battery intent and subscribes to nothing, so no unregister is needed.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean pluggedIn = true;
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Any other EXTRA_PLUGGED value, including wireless charging, 0 for battery power or
            // the -1 default, counts as not plugged in.
            if (plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB) {
                pluggedIn = false;
            }
        }
        return pluggedIn;
    }

    public static boolean isScreenOn() {
        boolean screenOn = false;
        PowerManager pm = (PowerManager) PoibaseApp.instance.getSystemService(Context.POWER_SERVICE);
        // Below API 20 only the older isScreenOn call exists; from API 20 on isInteractive reports
        // the same state.
        if (Build.VERSION.SDK_INT < 20) {
            screenOn = pm.isScreenOn();
        } else {
            screenOn = pm.isInteractive();
        }
        return screenOn;
    }

    /**
     * Accepts an optional minus sign, digits and an optional dot with more digits: "-12.5" and "7"
     * match, while "12.", ".5" and "1e3" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isNumericOrOrdinal(String str) {
        // Same pattern as isNumeric with an optional trailing "er", so "3er" matches but "3rd"
        // does not.
        return str.matches("-?\\d+(\\.\\d+)?(er)?");
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) PoibaseApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 23 every known network is checked and any connected Wi-Fi one returns true;
        // older releases ask the per-type query for TYPE_WIFI directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network allNetworks[] = cm.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
        } else {
            NetworkInfo activeWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return activeWifiInfo.isConnected();
        }
        return false;
    }

    /**
     * Decides freshness in one of two ways depending on AppSettings.mobileTimestamp: above 24 it
     * is a maximum age in whole hours, otherwise the stamp only has to fall on the current UTC
     * day.
     */
    public static boolean isRecentOrSameDay(Long previousDate) {

        Calendar lastUpdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (AppSettings.mobileTimestamp > 24) {
            // Both times are cut to whole seconds and the gap to whole hours by integer division,
            // so with mobileTimestamp 48 a stamp 48.9 hours old gives diffHours 48 and still
            // counts as recent.
            long diffMilli = ((System.currentTimeMillis() / 1000) - (previousDate / 1000));
            long diffHours = diffMilli / 3600;
            return !(diffHours > AppSettings.mobileTimestamp);

        } else {
            now.setTime(new Date());
            lastUpdate.setTime(new Date(previousDate));

            int year = now.get(Calendar.YEAR);
            int dayOfMonth = now.get(Calendar.DAY_OF_YEAR);

            int year2 = lastUpdate.get(Calendar.YEAR);
            int dayOfMonth2 = lastUpdate.get(Calendar.DAY_OF_YEAR);

            // Both calendars use UTC, so the day boundary is UTC midnight and not the device's
            // local midnight; the variables named dayOfMonth hold the day of the year.
            if (year == year2 && dayOfMonth == dayOfMonth2) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static Date parseDateTime(String dateString) {


        // The "HH" field is the server's 0–23 hour. Parse failures are printed and yield null.
        SimpleDateFormat myformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = myformat.parse(dateString);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? null : date;
    }

    public static void vibrate2() {
        Vibrator v = (Vibrator) PoibaseApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
    }

    /**
     * Takes a wake lock that turns the screen on at full brightness when acquired; acquire without
     * a timeout holds it until release is called on this instance.
     */
    public static void acquireWakeLock() {
        PowerManager pm = (PowerManager) PoibaseApp.instance.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wl.acquire();
    }

    /**
     * Each isVersionCode helper compares the integer resource versionCode with one fixed value, so
     * a build matches at most one of 1, 2, 4, 6 and 8 and is checked for 3 or 7 separately.
     */
    public static boolean isVersionCodeOne() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 1;
    }

    public static boolean isVersionCodeTwo() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 2;
    }

    public static boolean isVersionCodeFour() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 4;
    }

    public static boolean isVersionCodeSix() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 6;
    }

    public static boolean isVersionCodeEight() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 8;
    }

    public static boolean isCampingInfoVersionAllowed() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.isCampingInfoVersion) == 1;
    }

    public static boolean isVersionCodeThreeOrSeven() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 3
                || PoibaseApp.instance.getResources().getInteger(R.integer.versionCode) == 7;
    }

    /**
     * The checks run in order and the first match wins: a version-code-4 build returns
     * "camping_map_intent" even when hasOfflineCamping is also true, and a build matching none
     * falls through to the proplus name.
     */
    public static String getMapIntentName() {
        if (isVersionCodeFour()) {
            return "camping_map_intent";
        }
        if (hasOfflineCamping()) {
            return "camping_proplus_map_intent";
        }
        if (isVersionCodeTwo()) {
            return "poibase_map_intent";
        }
        if (isVersionCodeSix()) {
            return "poibase_map_intent_diesel";
        }
        if (isVersionCodeEight()) {
            return "poibase_map_intent_tankschwein";
        }
        return "poibase_proplus_map_intent";
    }

    /**
     * True when camping-or-pro features are enabled but none of the offline paths in
     * isOfflineAccess is, i.e. the pro features are used online only.
     */
    public static boolean isProOnlyOnline() {

        return (isCampingOrProAllowed() && !isOfflineAccess());

    }

    /**
     * True for version-code-1 builds or when settings flag primaryFlag128 is set.
     */
    public static boolean hasProOrLicense() {
        return isVersionCodeOne() || AppSettings.primaryFlag128.isSet();
    }

    /**
     * Camping-info builds always qualify; other builds qualify only through settings flag
     * primaryFlag1073741824.
     */
    public static boolean isCampingOrProAllowed() {
        return isCampingInfoVersionAllowed() || AppSettings.primaryFlag1073741824.isSet();
    }

    public static boolean hasOfflineCamping() {
        return isOfflineAccess() && isCampingInfoVersionAllowed();
    }

    public static boolean hasOfflinePro() {
        return isOfflineAccess() && isCampingOrProAllowed();
    }

    /**
     * Offline access comes from any one of three sources: an offline build resource, the
     * speedCamsToggle app toggle, or isPurchased.
     */
    public static boolean isOfflineAccess() {
        return isOfflineVersion() || PoibaseApp.instance.speedCamsToggle.isEnabled() || isPurchased();
    }

    public static boolean isOfflineVersion() {
        return PoibaseApp.instance.getResources().getInteger(R.integer.isOfflineVersion) == 1;
    }

    /**
     * Purchase state here is read from the app's dieselToggle, not from a store query.
     */
    public static boolean isPurchased() {

        return PoibaseApp.instance.dieselToggle.isEnabled();

    }


    // true while the sun's elevation is at most 1.5 degrees
    public static boolean isSunAboveHorizon(double latitudeInDegrees,
                                            double longitudeInDegrees) {
        // Follows a standard solar-position calculation: build a Julian day from the current UTC
        // date and time, derive the sun's ecliptic and then celestial coordinates, turn them into
        // a local hour angle, and from those get zenith angle and elevation for the given latitude
        // and longitude.
        final Date now = new Date();

        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(now.getTime());

        final double hour = calendar.get(Calendar.HOUR_OF_DAY);
        final double minute = calendar.get(Calendar.MINUTE);
        final double second = calendar.get(Calendar.SECOND);
        // Fractional UTC hour, e.g. 14:30:36 gives (36/60 + 30)/60 + 14 = 14.51.
        final double utHour = (second / 60.0 + minute) / 60.0 + hour;

        // Julian day number of the current date
        final long monthOffset = (calendar.get(Calendar.MONTH) + 1 - 14) / 12;
        final long yearTerm = (calendar.get(Calendar.YEAR) + 4800 + monthOffset) * 1461L / 4L;
        final double julianDay = (calendar.get(Calendar.MONTH) + 1 - 2 - monthOffset * 12L) * 367L / 12L + yearTerm
                - (calendar.get(Calendar.YEAR) + 4900 + monthOffset) / 100L * 3L / 4L + calendar.get(Calendar.DAY_OF_MONTH) - 32075L;

        // Days since J2000.0
        final double elapsedDays = utHour / 24.0 + (julianDay - 0.5) - 2451545.0;

        // Ecliptic coordinates of the sun
        final double omega = 2.1429 - 0.0010394594 * elapsedDays;
        final double meanAnomaly = 0.0172019699 * elapsedDays + 6.24006;
        final double meanLongitude = Math.sin(meanAnomaly) * 0.03341607 + (0.017202791698 * elapsedDays + 4.895063);
        final double eclipticLongitude = Math.sin(meanAnomaly * 2.0) * 0.00034894 + meanLongitude - 0.0001134
                - Math.sin(omega) * 2.03e-05;
        final double obliquity = Math.cos(omega) * 3.96e-05 + (0.4090928 - 6.214e-09 * elapsedDays);

        // Celestial coordinates of the sun
        final double sinEclipticLongitude = Math.sin(eclipticLongitude);
        // atan2 returns an angle in -pi..pi; adding 2 pi moves right ascension into 0..2 pi.
        double rightAscension = Math.atan2(Math.cos(obliquity) * sinEclipticLongitude, Math.cos(eclipticLongitude));
        if (rightAscension < 0.0) {
            rightAscension = rightAscension + 6.283185307179586;
        }
        final double declination = Math.asin(Math.sin(obliquity) * sinEclipticLongitude);

        // Local hour angle
        final double hourAngle = ((elapsedDays * 0.0657098283 + 6.6974243242 + utHour) * 15.0 + longitudeInDegrees)
                * 0.017453292519943295 - rightAscension;

        final double latitudeRadians = latitudeInDegrees * 0.017453292519943295;
        final double cosLatitude = Math.cos(latitudeRadians);
        final double sinLatitude = Math.sin(latitudeRadians);
        final double cosHourAngle = Math.cos(hourAngle);
        final double cosZenith = Math.cos(declination) * (cosLatitude * cosHourAngle);
        final double zenithAngle = Math.acos(Math.sin(declination) * sinLatitude + cosZenith);
        final double azimuth = Math.atan2(-Math.sin(hourAngle), Math.tan(declination) * cosLatitude - sinLatitude * cosHourAngle);
        // azimuthSign is computed but plays no part in the result; only the zenith angle feeds the
        // elevation.
        final int azimuthSign = azimuth < 0.0 ? -1 : azimuth == 0.0 ? 0 : 1;

        // Elevation in degrees, corrected for parallax
        final double elevation = 90.0 - (Math.sin(zenithAngle) * 4.2587565907513806e-05 + zenithAngle) / 0.017453292519943295;
        // At the 1.5 degree cut-off, a sun just above the horizon at, say, 1.0 degree still yields
        // true, which updateMapScheme treats as the night case.
        return elevation <= 1.5;
    }

    /**
     * Runs at most once per five minutes relative to nLastUpdated and only swaps between the two
     * named schemes, leaving any other map scheme untouched.
     */
    public static boolean updateMapScheme(Map map, double lat, double lng, long nLastUpdated) {

        long nNowDate = getTimeOrDefault(new Date(), 0);
        boolean areTouched = false;
        // Whole minutes by integer division: 299,000 ms gives 4 and skips the check, 300,000 ms
        // gives 5 and runs it.
        if ((nNowDate - nLastUpdated) / 60000 >= 5) {
            // A true result (elevation at most 1.5 degrees) switches day to night; otherwise night
            // switches back to day.
            if (isSunAboveHorizon(lat, lng)) {
                if (map.getMapScheme().compareTo("normal.day") == 0) {
                    map.setMapScheme("normal.night");
                }
            } else {
                if (map.getMapScheme().compareTo("normal.night") == 0) {
                    map.setMapScheme("normal.day");
                }
            }
            // True means the five-minute window had passed and the scheme was checked, whether or
            // not it actually changed.
            areTouched = true;
        }
        return areTouched;
    }

    public static void goToHomeScreen(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK lets this start the launcher even when the context is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    public static void startSygicNavigation(Context context, String sTargetName, float fLatitude, float fLong) {
        // The Sygic URI puts longitude before latitude, separated by pipes, followed by the target
        // name.
        String sUrl = "com.sygic.aura://coordinate|" + fLong + "|" + fLatitude + "|" + sTargetName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        context.startActivity(intent);
    }

    public static void startNavigon(Context context, String sTargetName, float fLatitude, float fLong) {
        // Only the coordinates are sent to Navigon; sTargetName is accepted but not passed on.
        Intent naviIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
        naviIntent.putExtra("latitude", fLatitude);
        naviIntent.putExtra("longitude", fLong);
        context.startActivity(naviIntent);
    }

    /**
     * Lists every installed activity that can handle a geo: URI and lets the user pick one. The
     * label array follows the order of the ResolveInfo list, and that list goes to
     * NavigationAppPicker, so a tapped index lines up with its entry.
     */
    public static void showNavigationAppChooser(Context context, float fLatitude, float fLong) {
        PackageManager pm = context.getPackageManager();
        String sURL = "geo:" + fLatitude + "," + fLong;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null) {
            CharSequence[] naviApps = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                naviApps[i] = list.get(i).loadLabel(pm);
            }

            AlertDialog.Builder builder = new StyledAlertBuilder(context);
            builder.setTitle(context.getString(R.string.str_choosenaviapp)).setItems(naviApps,
                    new NavigationAppPicker(list, context, fLatitude, fLong));

            builder.show();
        }
    }

    /**
     * Targets one specific activity by package and class name, so the geo: intent skips the system
     * chooser.
     */
    public static void startNavigationWith(Context context, ActivityInfo info, float fLatitude, float fLong) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + fLatitude + "," + fLong));
        ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
        intent.setComponent(name);
        intent.setPackage(info.applicationInfo.packageName);
        context.startActivity(intent);
    }

    /**
     * Uses a geo:?q= query URI aimed at one fixed package; if that package is not installed,
     * startActivity throws ActivityNotFoundException.
     */
    public static void startOsmNavigation(Context context, float fLatitude, float fLong) {
        Uri gmmIntentUri = Uri.parse("geo:?q=" + fLatitude + "," + fLong);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setPackage("com.navfree.android.OSM.ALL");
        mapIntent.setData(gmmIntentUri);
        context.startActivity(mapIntent);
    }

    /**
     * Builds the action menu for a point (fLatitude2, fLong2) against the current route. Its
     * entries depend on whether the point is already a waypoint and on how many waypoints the
     * route has.
     */
    public static void showRouteActionMenu(final Activity activity, final double fLatitude, final double fLong, final double fLatitude2,
                                           final double fLong2) {

        AlertDialog.Builder alertDialogBuilder = new StyledAlertBuilder(activity);
        RouteWaypoint found_way_point = null;
        boolean has_the_route = false;
        int points_count = 0;

        has_the_route = RouteManager.currentRoute != null;

        if (RouteManager.currentRoute != null && RouteManager.currentRoute.getRoute() != null) {

            for (RouteWaypoint point : RouteManager.currentRoute.getRoute().getRouteWaypoints()) {

                // Waypoints are matched by exact double equality of their original position, so a
                // point whose coordinates differ in the last bit is treated as not on the route.
                if (point.getOriginalPosition().getLatitude() == fLatitude2 && point.getOriginalPosition().getLongitude() == fLong2) {
                    found_way_point = point;
                    break;
                }

            }

            points_count = RouteManager.currentRoute.getRoute().getWaypoints() != null ? RouteManager.currentRoute.getRoute().getWaypoints().size() : 0;

        }

        ArrayList<String> menu_items = new ArrayList<String>(3);
        menu_items.add(activity.getString(R.string.str_poilistadapter_calculateroute));

        // Example: a route with three waypoints where this point is one of them offers delete; a
        // two-waypoint route without it offers add; every other case, including a route object
        // whose getRoute is null (count 0), offers only calculate and navigate.
        if (found_way_point != null && points_count > 2) {

            menu_items.add(activity.getString(R.string.delete_middle_target));
            menu_items.add(activity.getString(R.string.str_poilistadapter_startnavigation));

        } else if (has_the_route && found_way_point == null && points_count == 2) {

            menu_items.add(activity.getString(R.string.add_middle_target));
            menu_items.add(activity.getString(R.string.str_poilistadapter_startnavigation));

        } else {
            menu_items.add(activity.getString(R.string.str_poilistadapter_startnavigation));
        }

        if (AccessRules.isBasicAllowed() || AccessRules.isSearchAllowed())
            menu_items.add(activity.getString(R.string.new_poi_menu));

        // The listener receives the same menu_items list, because item positions shift with the
        // case chosen above and the tapped index alone would be ambiguous.
        alertDialogBuilder.setTitle(activity.getString(R.string.str_poilistadapter_actiondest)).setItems(menu_items
                        .toArray(new String[menu_items.size()]),
                new PoiMenuClickListener(menu_items, activity, fLatitude, fLong, fLatitude2, fLong2, found_way_point));

        // create() builds a dialog that is discarded; show() builds and shows its own.
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Returns {uuid, path} pairs for each mounted, non-primary storage volume. Every volume method
     * is looked up by name through reflection, so a missing method or failed call is thrown to the
     * caller rather than caught.
     */
    public static ArrayList<String[]> getExternalVolumes(Context context) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        final StorageManager my_storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        Method m = my_storage.getClass().getMethod("getVolumeList");
        Object[] volumes = (Object[]) m.invoke(my_storage);

        ArrayList<String[]> volumeList = new ArrayList<String[]>();

        for (Object volume : volumes) {
            m = volume.getClass().getMethod("getState");
            String sState = (String) m.invoke(volume);
            m = volume.getClass().getMethod("isPrimary");
            boolean bPrimary = (boolean) m.invoke(volume);
            // Primary storage and volumes in any state other than "mounted" are skipped before
            // path and UUID are read.
            if (bPrimary || !sState.equals("mounted"))
                continue;
            m = volume.getClass().getMethod("getPath");
            String sPath = (String) m.invoke(volume);

            m = volume.getClass().getMethod("getUuid");
            String sUUID = (String) m.invoke(volume);
            // Volumes without a UUID or path are dropped so every returned array holds two
            // non-null strings.
            if (sUUID == null || sPath == null) {
                continue;
            }

            volumeList.add(new String[]{
                    sUUID, sPath
            });
        }

        return volumeList;
    }

    public static void deleteInternalFile(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Passes a null context, so the download runs without progress updates; any exception yields
     * false.
     */
    public static boolean downloadToFilesDir(String sourceUrl, String destFileName) {
        try {
            File destFile = new File(PoibaseApp.instance.getFilesDir(), destFileName);
            return AppUtils.downloadFile(null, sourceUrl, destFile);

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Streams the URL into destFile in 8 KB chunks and returns true only when the whole body has
     * been written; any exception is printed and gives false.
     */
    public static boolean downloadFile(final Context context, String sourceUrl, File destFile) {
        try {

            if (context != null && context instanceof BaseActivity) {
                String logText = "download url: " + sourceUrl + " - " + destFile.getAbsolutePath();
                ((BaseActivity)context).updateProgress(0, 0, context.getString(R.string.please_wait) + ",\n" + context.getString(R.string.download_starting));
            }
            URL url = new URL(sourceUrl);

            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            FileOutputStream output = new FileOutputStream(destFile);
            byte data[] = new byte[8192];
            int count = 0;
            int total = 0;
            // The AtomicLong holds the time of the last progress update so the dialog is refreshed
            // at most once every 200 ms rather than after every chunk.
            final AtomicLong timerUpdatDlg = new AtomicLong(SystemClock.elapsedRealtime());
            final long nRefreshGui = 200;

            // read returns -1 only at end of stream; count may be less than 8192, so only the
            // bytes actually read are written.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);

                if (context != null && context instanceof BaseActivity) {
                    if (SystemClock.elapsedRealtime() - timerUpdatDlg.get() > nRefreshGui) {
                        timerUpdatDlg.set(SystemClock.elapsedRealtime());
                        ((BaseActivity)context).updateProgress(0, 0, context.getString(R.string.please_wait) + ",\n" + context.getString(R.string.download_running) + " (" + (total / (1024*1024)) + " MB" + ")");
                    }
                }
            }

            input.close();
            output.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When no app toggle is on, returns the resource with the lock image drawn over it at the same
     * size; otherwise it returns the plain drawable.
     */
    public static Drawable getLockedDrawable(int drawableResId) {
        if (!PoibaseApp.instance.isAnyToggleOn()) {

            Bitmap sourceDrawable = BitmapFactory.decodeResource(PoibaseApp.instance.getResources(), drawableResId);
            Bitmap lock = BitmapFactory.decodeResource(PoibaseApp.instance.getResources(), R.drawable.lock);
            // Bitmaps decoded from resources are immutable, and a Canvas can only draw into a
            // mutable one, hence the ARGB_8888 copy.
            sourceDrawable = sourceDrawable.copy(Bitmap.Config.ARGB_8888, true);

            // A wider-than-tall image is stretched to a square of its width, e.g. 200x100 becomes
            // 200x200, so the lock is never squashed; taller images keep their shape.
            if (sourceDrawable.getHeight() < sourceDrawable.getWidth()) {
                sourceDrawable = Bitmap.createScaledBitmap(sourceDrawable, sourceDrawable.getWidth(), sourceDrawable.getWidth(), true);
            }

            lock = Bitmap.createScaledBitmap(lock, sourceDrawable.getWidth(), sourceDrawable.getHeight(), true);

            Canvas canvas = new Canvas(sourceDrawable);
            canvas.drawBitmap(lock, 0f, 0f, null);

            return new BitmapDrawable(PoibaseApp.instance.getResources(), sourceDrawable);
        }
        return PoibaseApp.instance.getResources().getDrawable(drawableResId);
    }

    public static void showCreateAccountDialog(final Context context, String message) {

        ConfirmDialog dlg = new ConfirmDialog(context, message, ConfirmDialog.DialogButtons.twoButtons);
        dlg.positiveText = context.getString(R.string.shop_create_account);
        dlg.negativeText = context.getString(android.R.string.cancel);
        dlg.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive(Boolean dontShow) {
                Intent intent = new Intent(context, LoginActivity.class);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK; from an Activity it opens in the current task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }

            @Override
            public void onNegative(Boolean dontShow) {
            }
        };
        dlg.show();
    }

    /**
     * Blocks on network I/O, so it must not run on the main thread. It returns null for any
     * response other than HTTP 200 and throws IOException on connection errors.
     */
    public static Drawable downloadDrawable(String sUrl) throws IOException {
        URL newurl = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) newurl.openConnection();
        // getResponseCode already opens the connection and sends the request; the connect call
        // below then has nothing left to do.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            conn.connect();
            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            Drawable d = new BitmapDrawable(PoibaseApp.instance.getResources(), bitmap);
            return d;

        }
        return null;
    }

    public static ConfirmDialog showInfoDialog(Activity activity, String message) {
        ConfirmDialog confDlg = new ConfirmDialog(activity, message, ConfirmDialog.DialogButtons.oneButton);
        confDlg.positiveText = "OK";
        confDlg.show();
        return confDlg;
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete only removes
     * empty directories. Failures are ignored and the call returns nothing.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copies an asset byte for byte into destFile and returns true only if the whole copy
     * finished; an IOException leaves success false, and both streams are closed either way.
     */
    public static boolean copyAssetToFile(String assetPath, File destFile) {
        AssetManager assetManager = PoibaseApp.instance.getResources().getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        try {
            in = assetManager.open(assetPath);
            out = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            success = true;
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    public static void openMarketPage(Activity activity) {
        Uri uri = Uri.parse(DebugLog.startBuilder("market://details?id=").append(activity.getPackageName()).toString());
        Intent goToMarket = new Intent();
        goToMarket.setAction(Intent.ACTION_VIEW);
        goToMarket.setData(uri);
        activity.startActivity(goToMarket);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Reads the title from the framework's alertTitle view, found by id name at runtime; "unknown"
     * is returned if that id does not exist or the dialog has no such view yet, e.g. before it is
     * shown.
     */
    public static String getDialogTitle(AlertDialog alertDialog) {
        int titleId = PoibaseApp.instance.getResources().getIdentifier("alertTitle", "id", "android");
        if (titleId > 0) {
            TextView dialogTitle = (TextView) alertDialog.findViewById(titleId);
            if (dialogTitle != null && dialogTitle.getText() != null) {
                return dialogTitle.getText().toString();
            }
        }
        return "unknown";
    }

    /**
     * Always posts, so the runnable runs on a later loop pass even when the caller is already on
     * the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Returns only the permissions that are still denied, or null both below API 23 and when none
     * is missing, so callers must check for null rather than an empty list.
     */
    public static ArrayList<String> getMissingPermissions(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> list = new ArrayList<String>(6);
            // Microphone access is required only when search is allowed, Bluetooth only when
            // routing is allowed, and background location only on API 29 or later with search
            // allowed.
            if (AccessRules.isSearchAllowed() && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.INTERNET);
            }
            if (AccessRules.isRoutingAllowed() && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AccessRules.isSearchAllowed() && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            return list.size() > 0 ? list : null;
        }

        return null;
    }

    /**
     * Treats + and - as spaces, drops words shorter than three characters, and encodes each
     * remaining word as %2B plus its UTF-8 encoding: "big-red car" gives "%2Bbig%2Bred%2Bcar",
     * while "a to be" gives "".
     */
    public static String urlEncodeWords(String wordsString) {
        wordsString = wordsString.replace('+', ' ').replace('-', ' ');
        String[] words = wordsString.split(" ");
        String encoded = "";
        for (String word : words) {
            if (word.length() > 2) {
                try {
                    // URLEncoder turns spaces into "+", so any left in a word are rewritten to %20
                    // so they are not read as the %2B separator.
                    encoded += "%2B" + URLEncoder.encode(word, StandardCharsets.UTF_8.name()).replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return encoded;
    }

    public static void openHelpActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * org.json's optString yields the text "null" for a JSON null, so that literal, in any case,
     * is turned back into a Java null here.
     */
    public static String nullIfNullString(String input) {
        return input != null && input.compareToIgnoreCase("null") != 0 ? input : null;
    }

    /**
     * Makes the back button finish the activity and, when it is visible, enlarges its touch area
     * by 150 px on each side through a TouchDelegate on its parent.
     */
    public static void setupBackButton(final Activity activity) {
        final Button backButton = (Button) activity.findViewById(R.id.back_button);
        if (backButton != null) {
            final View parent = (View) backButton.getParent();

            final int delta = 150;
            int visibility = backButton.getVisibility();
            if (visibility == View.VISIBLE) {
                // Posting to the parent defers the bounds query until after layout, since
                // getHitRect returns empty bounds before the view has been measured and placed.
                parent.post(new Runnable() {
                    public void run() {
                        Rect bounds = new Rect();
                        backButton.getHitRect(bounds);
                        bounds.top -= delta;
                        bounds.left -= delta;
                        bounds.bottom += delta;
                        bounds.right += delta;
                        // A view holds a single TouchDelegate, so this replaces any delegate the
                        // parent already had.
                        parent.setTouchDelegate(new TouchDelegate(bounds, backButton));
                    }
                });
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Any exception, including an interrupt, ends the sleep early without being passed to the
     * caller.
     */
    public static void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public static double milesToKm(double miles) {
        return miles * 1.609344;
    }

    /**
     * Rounds to the nearest yard, e.g. 100 m / 0.9144 = 109.36 gives 109.
     */
    public static int metersToYards(int meters) {
        return (int) (Math.round((double) meters / 0.9144));
    }

    /**
     * Returns null for null or empty input and for any text that cannot be parsed, since all
     * exceptions are swallowed.
     */
    public static Date parseIsoDate(String dateString) {
        Date parsisoDate = null;
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
            if (dateString != null && dateString.length() != 0) {
                // The Z pattern expects offsets like +0200, so "+02:00" becomes "+0200"; only
                // +0X:00 offsets are rewritten, and other forms such as "-05:00" or "+10:00" stay
                // as they are and fail to parse.
                dateString = dateString.replaceAll("\\+0([0-9]){1}\\:00", "+0$100");
                parsisoDate = formatter.parse(dateString);
            }
        } catch (Exception e) {
        }
        return parsisoDate;

    }

    /**
     * Formats in the device's default time zone with an offset like +0100; the German locale
     * affects only locale-sensitive fields, and this pattern is all digits.
     */
    public static String formatIsoDate(Long timestamp) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);

        return formatter.format(new Date(timestamp));
    }

    /**
     * Returns the date's epoch milliseconds, or nDefaultValue when the date is null.
     */
    public static Long getTimeOrDefault(Date parsisoDate, long nDefaultValue) {
        long validatedTimeStamp = nDefaultValue;
        if (parsisoDate != null) {
            try {
                validatedTimeStamp = parsisoDate.getTime();
            } catch (Exception e) {
            }
        }

        return validatedTimeStamp;

    }

    /**
     * Either opens TeaserActivity and returns null, or shows a two-button upsell dialog and
     * returns it. The teaser path applies only when teasers are enabled and the app is not in the
     * pro-only-online state.
     */
    public static AlertDialog showProDialog(Activity activity, String message, boolean showPro) {

        Context context = activity;
        if (TeaserSettings.getInstance().enabled && !AppUtils.isProOnlyOnline()) {
            Intent intent = new Intent(activity, TeaserActivity.class);
            intent.putExtra("msg", message);
            intent.putExtra("showProPlus", showPro);
            activity.startActivity(intent);
            return null;
        } else {

            // Pro-only-online keeps the activity as the dialog context, prefixing the message with
            // the to_products text; all other cases use the application context.
            if (AppUtils.isProOnlyOnline()) {
                message = DebugLog.formatStringWith(PoibaseApp.instance, R.string.to_products, DebugLog.appendToBuilder(message, " "));
                if (activity == null) {
                    context = PoibaseApp.instance;
                }
            } else {
                context = PoibaseApp.instance;
            }
            final Context appContext = context;
            ConfirmDialog confDlg = new ConfirmDialog(appContext, message, ConfirmDialog.DialogButtons.twoButtons);
            if (!AppUtils.isProOnlyOnline()) {
                // Outside pro-only-online the "don't show again" box starts checked, so either
                // button turns off showProDialogFlag unless the user unchecks it.
                confDlg.dontShowChecked = true;
            }
            confDlg.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onPositive(Boolean dontShow) {

                    Intent intent = new Intent(appContext, PremiumActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because appContext may be the application
                    // context rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("startBuyPro", "true");
                    appContext.startActivity(intent);
                    if (dontShow && !AppUtils.isProOnlyOnline()) {
                        AppSettings.showProDialogFlag.setFlag(false, AppSettings.SaveMode.SET_AND_SAVE);
                    }

                }

                @Override
                public void onNegative(Boolean dontShow) {
                    if (dontShow && !AppUtils.isProOnlyOnline()) {
                        AppSettings.showProDialogFlag.setFlag(false, AppSettings.SaveMode.SET_AND_SAVE);
                    }
                }
            };
            return confDlg.show();
        }
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON through runOnUiThread, because window flags must be changed on the
     * UI thread; a null activity is ignored.
     */
    public static void keepScreenOn(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives the index (0 or 1) the user left selected when pressing OK in
     * showSingleChoiceDialog.
     */
    public interface IndexCallback {
        void onIndexSelected(int selectedIndex);
    }

    /**
     * Maps a boolean settings flag onto a two-item choice. boolTrueIndex names the item that means
     * "set" and must be 0 or 1; OK saves the flag, and Cancel leaves it unchanged.
     */
    public static void showSingleChoiceDialog(Activity activity, String title, String itemLabel1, String itemLabel2, final int boolTrueIndex,
                                              final AppSettings.FlagBit flag, final IndexCallback callback, View customView) {
        CharSequence[] items = new CharSequence[]{
                itemLabel1, itemLabel2
        };
        // Example: with boolTrueIndex 0, a set flag preselects item 0 and a cleared flag
        // preselects item 1.
        int tempIndex = flag.isSet() ? boolTrueIndex : (boolTrueIndex == 1 ? 0 : 1);

        // The AtomicInteger acts as a mutable holder that the anonymous listeners can update and
        // read, since captured locals must be effectively final.
        final AtomicInteger checkedItem = new AtomicInteger(tempIndex);
        AlertDialog.Builder builder = new StyledAlertBuilder(activity);
        builder.setTitle(title).setSingleChoiceItems(items, tempIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                checkedItem.set(item);
            }
        })
                .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag becomes true exactly when the chosen index equals
                        // boolTrueIndex, and it is saved at once with SET_AND_SAVE.
                        flag.setFlag(checkedItem.get() == boolTrueIndex, AppSettings.SaveMode.SET_AND_SAVE);
                        if (callback != null) {
                            callback.onIndexSelected(checkedItem.get());
                        }
                    }
                })
                .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        if (customView != null) {
            builder.setView(customView);
        }
        builder.show();
    }

    public static void showSingleChoiceDialogNoView(Activity activity, String title, String itemLabel1, String itemLabel2, final int boolTrueIndex,
                                                    final AppSettings.FlagBit flag, final IndexCallback callback) {
        showSingleChoiceDialog(activity, title, itemLabel1, itemLabel2, boolTrueIndex, flag, callback, null);
    }

    /**
     * Scales by powers of 1000 (si) or 1024. The integer exponent selects the prefix, and the
     * German locale prints a decimal comma: 1536 bytes with si false gives exponent 1, "Ki" and
     * "1,5 KiB", while 999 bytes with si true stays "999 B".
     */
    public static String formatByteSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.GERMANY, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isDateBetween(Date currentDate, Date startDate, Date endDate) {
        // Relies on the sign of the product: for start <= current <= end both factors are -1 or 0,
        // so the product is at least 0. The check is inclusive and also passes when start and end
        // are given in reverse order, but a current date outside the range gives -1.
        return startDate.compareTo(currentDate) * currentDate.compareTo(endDate) >= 0;
    }

    /**
     * Extracts every entry of zipFile into targetDirectory, creating subdirectories as needed and
     * copying each entry's modification time when it is positive. If targetDirectory is not a
     * directory, every entry is written to that one path.
     */
    public static void unzipFile(File zipFile, File targetDirectory) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File file = targetDirectory;
                if (targetDirectory.isDirectory()) {
                    file = new File(targetDirectory, ze.getName());
                    // Canonical paths resolve ".." and symbolic links, so an entry named like
                    // "../x" that lands outside the target is rejected with an IOException before
                    // anything is written.
                    String basePath = targetDirectory.getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                    if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
                        throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                File dir = ze.isDirectory() ? file : file.getParentFile();
                // mkdirs can report false after another thread has just created the directory, so
                // isDirectory is checked first and only a real failure throws.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
                long time = ze.getTime();
                if (time > 0)
                    file.setLastModified(time);
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Returns true when the permission is already granted or the API level is below 23. Otherwise
     * it asks for the permission, directly or after an explanatory dialog when reason is non-null,
     * and returns false; the outcome arrives in the activity's onRequestPermissionsResult with
     * request code 23782.
     */
    public static boolean requestPermissionIfNeeded(final Activity activity, final String permission, String reason) {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (reason != null) {
                ConfirmDialog resolveDialog = new ConfirmDialog(activity, reason, ConfirmDialog.DialogButtons.twoButtons);
                resolveDialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onPositive(Boolean dontShow) {

                        String text = DebugLog.startBuilder("ask permissions: ").append(permission).toString();
                        // PoibaseApp.proMode is set just before each request.
                        PoibaseApp.proMode = true;
                        ActivityCompat.requestPermissions(activity, new String[]{
                                permission
                        },
                                23782);
                    }

                    @Override
                    public void onNegative(Boolean dontShow) {

                    }
                };
                resolveDialog.show();
            } else {
                PoibaseApp.proMode = true;
                ActivityCompat.requestPermissions(activity, new String[]{
                        permission
                },
                        23782);
            }
            return false;
        }
        return true;
    }

    public static boolean equalsNonEmpty(String value1, String value2) {
        // True only for two equal strings with a non-empty first value; null or empty input gives
        // false.
        return value1 != null && value2 != null && value1.length() > 0 && value1.compareTo(value2) == 0;
    }

    public static void noOp() {

    }

    /**
     * Sorts the caller's list in place and writes it comma-separated, collapsing runs of three or
     * more consecutive numbers into "a..b" while pairs stay separate: [8,1,2,3,5,7] becomes
     * "1..3,5,7,8". Null or empty input gives "", and duplicates are printed once each time they
     * occur.
     */
    public static String formatNumberRanges(List<Integer> listOfNumbers1) {

        if (listOfNumbers1 != null && !listOfNumbers1.isEmpty()) {
            String formattedValuesStr = "";
            StringBuilder valuesAsStr = new StringBuilder("");

            Collections.sort(listOfNumbers1);

            boolean useRange = false;
            boolean prevNumberInRange = false;

            int maxIdx = listOfNumbers1.size();
            // A run that starts at the first element is remembered here and written later with no
            // leading comma, which is why prevNumberInRange is set.
            if (maxIdx > 1 && listOfNumbers1.get(0) + 1 == listOfNumbers1.get(1)) {
                useRange = true;
                formattedValuesStr = listOfNumbers1.get(0).toString();
                prevNumberInRange = true;
            } else {
                valuesAsStr.append(listOfNumbers1.get(0).toString());
            }



            for (int idx = 1; idx < maxIdx; ++idx) {
                // When this number and the next are consecutive, a run of three is only confirmed
                // if the number after that also follows; otherwise the number is written alone, so
                // 7,8 gives "7" here and "8" on the next pass.
                if (idx + 1 < maxIdx && listOfNumbers1.get(idx) + 1 == listOfNumbers1.get(idx + 1)) {
                    if (useRange) {
                        continue;
                    }
                    formattedValuesStr = listOfNumbers1.get(idx).toString();
                    if (idx + 2 < maxIdx && listOfNumbers1.get(idx + 1) + 1 == listOfNumbers1.get(idx + 2)) {
                        useRange = true;
                        continue;
                    }
                } else if (useRange) {
                    // Closing a run: the range text is built from the remembered start, "..", and
                    // this number, e.g. "1..3".
                    formattedValuesStr = DebugLog.appendToBuilder(formattedValuesStr, "..").append(listOfNumbers1.get(idx).toString()).toString();
                    useRange = false;
                } else {
                    formattedValuesStr = listOfNumbers1.get(idx).toString();
                }
                if (prevNumberInRange) {
                    valuesAsStr.append(formattedValuesStr);
                    prevNumberInRange = false;
                } else {
                    valuesAsStr.append(",");
                    valuesAsStr.append(formattedValuesStr);
                }
            }
            return valuesAsStr.toString();
        }
        return "";
    }

    /**
     * Tries the current language code, then "en", then the value of the first non-empty key.
     * optString returns "" for a missing key, and nullIfNullString maps a JSON null to null, so
     * either case moves on to the next fallback; with no keys at all the result is null or "".
     */
    public static String getLocalizedName(JSONObject jsonObject) {
        String localizedName = nullIfNullString(jsonObject.optString(AppUtils.getLanguageCode()));

        if (localizedName == null || localizedName.length() == 0) {
            localizedName = nullIfNullString(jsonObject.optString("en"));
        }

        if (localizedName == null || localizedName.length() == 0) {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null && key.length() > 0) {
                    localizedName = nullIfNullString(jsonObject.optString(key));
                    break;
                }
            }
        }

        return localizedName;
    }

    /**
     * When secondaryFlag268435456 is set, secondaryFlag134217728 chooses between "en" and "de";
     * otherwise a device language starting with "de" gives "de" and every other language gives
     * "en".
     */
    public static String getLanguageCode() {
        if (AppSettings.secondaryFlag268435456.isSet()) {
            return AppSettings.secondaryFlag134217728.isSet() ? "en" : "de";
        } else {
            return !Locale.getDefault().getLanguage().substring(0, 2).equalsIgnoreCase("de") ? "en" : "de";
        }
    }

    /**
     * Prefers the location cached on PoiwarnerService and asks findLastLocation only when no
     * cached location is set; the result can still be null.
     */
    public static Location getLastLocation() {
        Location currentLocation = PoiwarnerService.lastLocation;
        if (currentLocation == null) {
            currentLocation = PoiwarnerService.findLastLocation();
        }
        return currentLocation;
    }

    /**
     * Centers on the last known location, or re-centers on the map's own current center when none
     * is known; a null map is ignored.
     */
    public static void centerMapOnLocation(Context context, Map map, Map.Animation animation) {
        if (map == null) {
            return;
        }

        GeoCoordinate geoCoordinate = null;
        Location currentLocation = AppUtils.getLastLocation();
        if (currentLocation != null) {
            geoCoordinate = new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            geoCoordinate = map.getCenter();
        }
        if (geoCoordinate != null) {
            map.setCenter(geoCoordinate, animation);
        }
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 2.625
        // gives 26.25 + 0.5, cast to 26.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Draws straight into the given bitmap, which must therefore be mutable, and returns the same
     * object. diameter/2 is an integer division, so an odd diameter of 9 draws radius 4.
     */
    public static Bitmap drawCircleOnBitmap(Bitmap bitmap, int diameter, int x, int y, int color) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(x, y, diameter / 2, paint);
        return bitmap;
    }

    public static Bitmap createCircleBitmap(int colorWidth) {
        Bitmap result = Bitmap.createBitmap(colorWidth, colorWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);

        int radius = colorWidth / 2;
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.TRANSPARENT);
        // Filling the canvas with TRANSPARENT leaves every pixel fully transparent, and alpha 0x82
        // in the following colour makes the red partly see-through.
        c.drawPaint(p);

        p.setColor(Color.parseColor("#82FF0000"));
        c.drawCircle(radius, radius, colorWidth, p);
        return result;
    }

    /**
     * Reads PackageInfo.firstInstallTime through reflection and returns it in epoch milliseconds,
     * or 0 when the package lookup or field access fails.
     */
    public static long getFirstInstallTime(Context context) {

        long result = 0;

        PackageManager pm = context.getPackageManager();
        String packageName = PoibaseApp.instance.getPackageName();

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            Field firstInstallTimeField = PackageInfo.class.getField("firstInstallTime");
            result = firstInstallTimeField.getLong(info);
        } catch (Exception e) {

        }

        return result;

    }

    public static void setWidthWeight(View view, float weight) {
        if (view == null) {
            return;
        }

        // Only works when the view sits in a LinearLayout; other layout params make this cast
        // throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // A width of 0 lets the weight alone decide the view's share of the horizontal space;
        // setHeightWeight does the same for height.
        layoutParams.width = 0;
        layoutParams.weight = weight;
        view.setLayoutParams(layoutParams);
    }

    public static void setHeightWeight(View view, float weight) {
        if (view == null) {
            return;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.weight = weight;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Serializes the object into a private app file, replacing any earlier content. It must be
     * Serializable, since any failure is only printed and may leave a partly written file.
     */
    public static void saveObjectToFile(Context context, Object object, String fileName) {
        ObjectOutputStream objectOut = null;
        try {
            FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            // getFD().sync() forces the written bytes to storage before the stream is closed.
            fileOut.getFD().sync();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads back one object written by saveObjectToFile; a missing file, I/O error or unknown
     * class is printed and gives null, so callers must cast and null-check the result.
     */
    public static Object loadObjectFromFile(Context context, String fileName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object result = null;
        try {
            fis = context.getApplicationContext().openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            result = ois.readObject();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }


}
