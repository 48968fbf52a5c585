/*
 * Keeps the app's settings in static fields and reads and writes them through the default
 * SharedPreferences. loadSettings reads the start and background values first. With all it goes on
 * to the flag sets, the plain values, the database versions and the pro cache, and ends with
 * loadRoutingSettings. The save methods write values back one at a time with apply. Boolean
 * options are FlagBit objects over three FlagSet longs, and many public names point at the same
 * bit object, so setting one name changes all of its aliases.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.here.android.mpa.common.GeoCoordinate;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.locale.CipherUtils;
import app.poi.model.UserData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings the app keeps in memory, loaded from and saved to the default SharedPreferences.
 * The keys the code names elsewhere (key_settings_*, key_overlaywidget_* ...) are used here with
 * the same value types. Boolean options are bits of three long flag sets; a named flag stands for
 * the bit its readers use, and only those no bit stands for are kept under a key of their own.
 */
public class AppSettings {

    /**
     * The only mode; the set methods store only for it, so passing null changes the value in
     * memory alone.
     */
    public enum SaveMode {
        SET_AND_SAVE
    }

    /**
     * A set of bits stored as one long. LocaleHelper reads the second set directly under its key.
     */
    public static class FlagSet {
        final String key;
        final long defaults;
        /**
         * Starts at the defaults and is replaced by load; FlagBit reads and changes it in memory
         * only.
         */
        long bits;

        FlagSet(String key, long defaults) {
            this.key = key;
            this.defaults = defaults;
            this.bits = defaults;
            // Every set registers itself so loadSettings can load all of them, including the
            // one-bit sets of the flags kept under their own key.
            allSets.add(this);
        }

        void load(SharedPreferences prefs) {
            // A key never stored gives the defaults, for example 1024 for the primary set.
            bits = prefs.getLong(key, defaults);
        }

        boolean read(Context context, long mask) {
            // Reloads the set from the preferences before testing, so the stored value decides and
            // any unsaved change in memory is overwritten.
            load(prefs(context));
            return (bits & mask) != 0;
        }

        public void save(SharedPreferences prefs) {
            // Writes the whole long, so every bit of the set is stored together, including bits
            // changed earlier without saving.
            prefs.edit().putLong(key, bits).apply();
        }

        /** True when any bit of the set is on. */
        public boolean isEnabled() {
            return bits != 0;
        }
    }

    /**
     * One boolean option: a bit of a flag set. The getters are synonyms, as are the setters.
     * toString() gives the flag's name, which SettingsListFragment uses as a summary key.
     */
    public static class FlagBit {
        final FlagSet set;
        final long mask;
        final String name;

        FlagBit(FlagSet set, long mask, String name) {
            this.set = set;
            this.mask = mask;
            this.name = name;
        }

        /** A named flag kept under its own key. */
        FlagBit(String name, boolean defaultValue) {
            // A set of its own under "key_flag_" plus the name, holding only bit 1, which is on by
            // default when defaultValue is true.
            this(new FlagSet("key_flag_" + name, defaultValue ? 1L : 0L), 1L, name);
        }

        public boolean get() {
            // Example: mask 8 tests true on bits 1024 | 8 and false on 1024 alone.
            return (set.bits & mask) != 0;
        }

        public boolean isSet() {
            return get();
        }

        public boolean isEnabled() {
            return get();
        }

        public boolean isOn() {
            return get();
        }

        public boolean getValue() {
            return get();
        }

        /** The value in force: the stored one, or the default when none was ever stored. */
        public boolean getDefaultValue() {
            return get();
        }

        /**
         * Uses the application context to reach the preferences.
         */
        public void set(boolean value, SaveMode mode) {
            set(PoibaseApp.instance, value, mode);
        }

        void set(Context context, boolean value, SaveMode mode) {
            // Sets or clears only this bit of the set; with SET_AND_SAVE the whole set is then
            // stored.
            if (value)
                set.bits |= mask;
            else
                set.bits &= ~mask;
            if (mode == SaveMode.SET_AND_SAVE)
                set.save(prefs(context));
        }

        public void setValue(boolean value, SaveMode mode) {
            set(value, mode);
        }

        public void setEnabled(boolean value, SaveMode mode) {
            set(value, mode);
        }

        public void setFlag(boolean value, SaveMode mode) {
            set(value, mode);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The position of the overlay widget; set() keeps it in memory, saveOverlayWidgetPosition stores it. */
    public static class WidgetPosition {
        Point position;

        public Point get(Context context) {
            // Read from the preferences once, at 0,0 when nothing was stored; later calls return
            // the same Point object.
            if (position == null) {
                SharedPreferences p = prefs(context);
                position = new Point(p.getInt("key_overlaywidget_x", 0), p.getInt("key_overlaywidget_y", 0));
            }
            return position;
        }

        public void set(Context context, Point position) {
            // Changes only the copy in memory; nothing is stored here.
            this.position = position;
        }
    }

    /**
     * Declared before the flag sets below, because static fields are initialised in text order and
     * each FlagSet adds itself to this list.
     */
    static final List<FlagSet> allSets = new ArrayList<FlagSet>();

    // The visual and acoustic warnings for mobile and fixed cameras (secondary 2, 4, 8, 16) are
    // on by default, as is the review prompt (primary 1024).
    public static final FlagSet primaryFlags = new FlagSet("key_abstract_flag", 1024L);
    public static final FlagSet secondaryFlags = new FlagSet("key_abstract_flag_2nd", 2L | 4L | 8L | 16L);
    /**
     * No tertiary option is on by default.
     */
    public static final FlagSet tertiaryFlags = new FlagSet("key_abstract_flag_3rd", 0L);

    /**
     * Each mask is the value of the one bit it tests, and the name repeats that value for
     * toString.
     */
    public static final FlagBit offlineUpdateWifiOnly = new FlagBit(primaryFlags, 2L, "primaryFlag2");
    public static final FlagBit primaryFlag4 = new FlagBit(primaryFlags, 4L, "primaryFlag4");
    public static final FlagBit primaryFlag8 = new FlagBit(primaryFlags, 8L, "primaryFlag8");
    public static final FlagBit primaryFlag16 = new FlagBit(primaryFlags, 16L, "primaryFlag16");
    public static final FlagBit primaryFlag32 = new FlagBit(primaryFlags, 32L, "primaryFlag32");
    public static final FlagBit primaryFlag64 = new FlagBit(primaryFlags, 64L, "primaryFlag64");
    public static final FlagBit primaryFlag128 = new FlagBit(primaryFlags, 128L, "primaryFlag128");
    public static final FlagBit primaryFlag256 = new FlagBit(primaryFlags, 256L, "primaryFlag256");
    public static final FlagBit reviewPromptPending = new FlagBit(primaryFlags, 1024L, "primaryFlag1024");
    public static final FlagBit primaryFlag2048 = new FlagBit(primaryFlags, 2048L, "primaryFlag2048");
    public static final FlagBit primaryFlag4096 = new FlagBit(primaryFlags, 4096L, "primaryFlag4096");
    public static final FlagBit askBackgroundOnLeave = new FlagBit(primaryFlags, 8192L, "primaryFlag8192");
    public static final FlagBit primaryFlag16384 = new FlagBit(primaryFlags, 16384L, "primaryFlag16384");
    public static final FlagBit primaryFlag32768 = new FlagBit(primaryFlags, 32768L, "primaryFlag32768");
    public static final FlagBit primaryFlag65536 = new FlagBit(primaryFlags, 65536L, "primaryFlag65536");
    public static final FlagBit primaryFlag131072 = new FlagBit(primaryFlags, 131072L, "primaryFlag131072");
    public static final FlagBit primaryFlag262144 = new FlagBit(primaryFlags, 262144L, "primaryFlag262144");
    public static final FlagBit showSpeedSignAlways = new FlagBit(primaryFlags, 524288L, "primaryFlag524288");
    public static final FlagBit primaryFlag1048576 = new FlagBit(primaryFlags, 1048576L, "primaryFlag1048576");
    public static final FlagBit infoChangesOff = new FlagBit(primaryFlags, 2097152L, "primaryFlag2097152");
    public static final FlagBit primaryFlag4194304 = new FlagBit(primaryFlags, 4194304L, "primaryFlag4194304");
    public static final FlagBit primaryFlag33554432 = new FlagBit(primaryFlags, 33554432L, "primaryFlag33554432");
    public static final FlagBit gpsStatusNotice = new FlagBit(primaryFlags, 67108864L, "primaryFlag67108864");
    public static final FlagBit primaryFlag134217728 = new FlagBit(primaryFlags, 134217728L, "primaryFlag134217728");
    public static final FlagBit primaryFlag268435456 = new FlagBit(primaryFlags, 268435456L, "primaryFlag268435456");
    public static final FlagBit primaryFlag536870912 = new FlagBit(primaryFlags, 536870912L, "primaryFlag536870912");
    public static final FlagBit primaryFlag1073741824 = new FlagBit(primaryFlags, 1073741824L, "primaryFlag1073741824");

    public static final FlagBit secondaryFlag2 = new FlagBit(secondaryFlags, 2L, "secondaryFlag2");
    public static final FlagBit secondaryFlag4 = new FlagBit(secondaryFlags, 4L, "secondaryFlag4");
    public static final FlagBit secondaryFlag8 = new FlagBit(secondaryFlags, 8L, "secondaryFlag8");
    public static final FlagBit secondaryFlag16 = new FlagBit(secondaryFlags, 16L, "secondaryFlag16");
    public static final FlagBit secondaryFlag32 = new FlagBit(secondaryFlags, 32L, "secondaryFlag32");
    public static final FlagBit showTraffic = new FlagBit(secondaryFlags, 64L, "secondaryFlag64");
    public static final FlagBit avoidHighways = new FlagBit(secondaryFlags, 128L, "secondaryFlag128");
    public static final FlagBit avoidTollRoads = new FlagBit(secondaryFlags, 256L, "secondaryFlag256");
    public static final FlagBit avoidFerries = new FlagBit(secondaryFlags, 512L, "secondaryFlag512");
    public static final FlagBit avoidTunnels = new FlagBit(secondaryFlags, 1024L, "secondaryFlag1024");
    public static final FlagBit avoidDirtRoads = new FlagBit(secondaryFlags, 2048L, "secondaryFlag2048");
    public static final FlagBit avoidCarTrains = new FlagBit(secondaryFlags, 4096L, "secondaryFlag4096");
    public static final FlagBit secondaryFlag8192 = new FlagBit(secondaryFlags, 8192L, "secondaryFlag8192");
    public static final FlagBit barrierFreeOnly = new FlagBit(secondaryFlags, 16384L, "secondaryFlag16384");
    public static final FlagBit avoidCarpool = new FlagBit(secondaryFlags, 32768L, "secondaryFlag32768");
    public static final FlagBit avoidTaxi = new FlagBit(secondaryFlags, 65536L, "secondaryFlag65536");
    public static final FlagBit secondaryFlag524288 = new FlagBit(secondaryFlags, 524288L, "secondaryFlag524288");
    public static final FlagBit offlineMapHelpDontAsk = new FlagBit(secondaryFlags, 4194304L, "secondaryFlag4194304");
    public static final FlagBit shortLimitAnnouncement = new FlagBit(secondaryFlags, 8388608L, "secondaryFlag8388608");
    public static final FlagBit secondaryFlag16777216 = new FlagBit(secondaryFlags, 16777216L, "secondaryFlag16777216");
    public static final FlagBit secondaryFlag67108864 = new FlagBit(secondaryFlags, 67108864L, "secondaryFlag67108864");
    // 0x8000000 is English and 0x10000000 says the language was chosen by hand (LocaleHelper).
    public static final FlagBit secondaryFlag134217728 = new FlagBit(secondaryFlags, 134217728L, "secondaryFlag134217728");
    public static final FlagBit secondaryFlag268435456 = new FlagBit(secondaryFlags, 268435456L, "secondaryFlag268435456");
    public static final FlagBit secondaryFlag536870912 = new FlagBit(secondaryFlags, 536870912L, "secondaryFlag536870912");
    public static final FlagBit secondaryFlag1073741824 = new FlagBit(secondaryFlags, 1073741824L, "secondaryFlag1073741824");

    public static final FlagBit tertiaryFlag2 = new FlagBit(tertiaryFlags, 2L, "tertiaryFlag2");
    public static final FlagBit tertiaryFlag4 = new FlagBit(tertiaryFlags, 4L, "tertiaryFlag4");
    public static final FlagBit tertiaryFlag8 = new FlagBit(tertiaryFlags, 8L, "tertiaryFlag8");
    public static final FlagBit tertiaryFlag16 = new FlagBit(tertiaryFlags, 16L, "tertiaryFlag16");
    public static final FlagBit tertiaryFlag32 = new FlagBit(tertiaryFlags, 32L, "tertiaryFlag32");
    public static final FlagBit tertiaryFlag64 = new FlagBit(tertiaryFlags, 64L, "tertiaryFlag64");
    public static final FlagBit tertiaryFlag256 = new FlagBit(tertiaryFlags, 256L, "tertiaryFlag256");
    /**
     * Private; reached only through getTertiaryFlag512 and setTertiaryFlag512.
     */
    private static final FlagBit tertiaryFlag512 = new FlagBit(tertiaryFlags, 512L, "tertiaryFlag512");
    public static final FlagBit tertiaryFlag1024 = new FlagBit(tertiaryFlags, 1024L, "tertiaryFlag1024");
    /**
     * These four bits switch the tile, area, server-result and route-result overlays of the petrol
     * search.
     */
    public static final FlagBit debugShowTiles = new FlagBit(tertiaryFlags, 4096L, "tertiaryFlag4096");
    public static final FlagBit debugMarkPoiAreas = new FlagBit(tertiaryFlags, 16384L, "tertiaryFlag16384");
    public static final FlagBit debugMarkServerResult = new FlagBit(tertiaryFlags, 32768L, "tertiaryFlag32768");
    public static final FlagBit debugMarkRouteResults = new FlagBit(tertiaryFlags, 65536L, "tertiaryFlag65536");
    public static final FlagBit trafficOffWhenOffline = new FlagBit(tertiaryFlags, 131072L, "tertiaryFlag131072");
    // Set when the user asked not to see the expired-licence dialog again.
    public static final FlagBit tertiaryFlag262144 = new FlagBit(tertiaryFlags, 262144L, "tertiaryFlag262144");
    public static final FlagBit zoneNoticeDismissed = new FlagBit(tertiaryFlags, 524288L, "tertiaryFlag524288");

    // Named flags. The status bar and the keep-screen-on-while-charging choices are the primary
    // bits 64 and 262144 (POIbaseMainActivity reads those bits for the same purpose); the unit
    // names are one choice (km/h or mph and miles, tertiary 64 as WarningManager and OverlayWidget
    // read it). Below, the options of the start agent (404, 405), the background (407, 409), the
    // display (903, 913), the guidance (1324, 1325, 1329) and the watch (801, 802) are the bits or
    // names their readers use, as is the "don't show again" of the pro dialog.
    public static final FlagBit showStatusBar = primaryFlag64;
    // The guidance options (OptionsFragment 1324 to 1328): voice guidance off, first (preview)
    // and second (final) announcement off, and the road detail of the first or the second.
    public static final FlagBit guidanceVoiceOff = secondaryFlag536870912;
    /**
     * Guidance bits live in two sets: voice off in the secondary set, the announcement options in
     * the tertiary set.
     */
    public static final FlagBit guidanceNoPreview = tertiaryFlag2;
    public static final FlagBit guidanceNoFinal = tertiaryFlag4;
    public static final FlagBit previewDetailOff = tertiaryFlag16;
    public static final FlagBit finalDetailOff = tertiaryFlag8;
    // Speed limits: shown at all (primary 131072), the speeding sound off (primary 268435456),
    // and the announcements of limits ahead: off, silent, only on highways.
    public static final FlagBit limitCheckEnabled = primaryFlag131072;
    /**
     * limitCheckEnabled and showSpeedSign are the same bit, so one cannot be on without the other.
     */
    public static final FlagBit showSpeedSign = primaryFlag131072;
    public static final FlagBit speedingSoundOff = primaryFlag268435456;
    public static final FlagBit AUDIO_ANNOUNCEMENTS_SPEED_LIMITS = primaryFlag4194304;
    public static final FlagBit limitAheadDisabled = AUDIO_ANNOUNCEMENTS_SPEED_LIMITS;
    /**
     * A flag under its own key, stored apart from the three sets and loaded with them through
     * allSets.
     */
    public static final FlagBit ALWAYS_ANNOUNCE_BY_VOICE = new FlagBit("ALWAYS_ANNOUNCE_BY_VOICE", false);
    public static final FlagBit limitAheadSilent = ALWAYS_ANNOUNCE_BY_VOICE;
    public static final FlagBit PREANNOUNCE_ONLY_ON_HIGHWAYS = primaryFlag32;
    public static final FlagBit limitAheadHighwayOnly = PREANNOUNCE_ONLY_ON_HIGHWAYS;
    public static final FlagBit screenOnWhileCharging = primaryFlag262144;
    // The map icons of fixed and mobile cameras follow the visual warnings (secondary 4 and 2);
    // the cockpit's speed-camera-only mode is the speed camera mode of option 906.
    public static final FlagBit showStationaryCamIcon = secondaryFlag4;
    public static final FlagBit showMobileCamIcon = secondaryFlag2;
    public static final FlagBit speedcamsOnly = primaryFlag1073741824;
    // Price per tank filling (PriceItemClickListener), the vertical overlay (WidgetSaveListener),
    // the computer voice (speaker engine choice), public transit avoided (as RouteManager).
    public static final FlagBit pricePerTankFilling = tertiaryFlag1024;
    public static final FlagBit verticalOverlay = primaryFlag536870912;
    public static final FlagBit forceTtsVoice = tertiaryFlag32;
    public static final FlagBit avoidPublicTransit = secondaryFlag8192;
    public static final FlagBit useMiles = tertiaryFlag64;
    /**
     * useMiles, useMph and imperialUnits are one bit, so distance and speed units switch together.
     */
    public static final FlagBit useMph = useMiles;
    public static final FlagBit imperialUnits = useMiles;
    // Set means the cockpit does not open by itself (option "turn off" in the options list).
    public static final FlagBit followPosition = new FlagBit("followPosition", false);
    public static final FlagBit backgroundSound = primaryFlag4096;
    /**
     * The same object as guidanceVoiceOff.
     */
    public static final FlagBit vocalGuidanceSetting = secondaryFlag536870912;
    public static final FlagBit helpTeaserDismissed = new FlagBit("helpTeaserDismissed", false);
    public static final FlagBit hideTachoWarning = new FlagBit("hideTachoWarning", false);
    /**
     * On by default; regBackgroundHint is the same object, so both names read and change one
     * stored value.
     */
    public static final FlagBit showProDialogFlag = new FlagBit("showProDialogFlag", true);
    public static final FlagBit regBackgroundHint = showProDialogFlag;
    public static final FlagBit interruptAllowed = secondaryFlag1073741824;
    public static final FlagBit loadMapData = new FlagBit("loadMapData", false);
    /**
     * mapPrefetchOff is the same object as loadMapData.
     */
    public static final FlagBit mapPrefetchOff = loadMapData;
    public static final FlagBit skipSmallAnimations = primaryFlag1048576;
    public static final FlagBit smartwatch = primaryFlag4;
    /**
     * speedcamWearNotification is the same bit as smartwatch.
     */
    public static final FlagBit speedcamWearNotification = smartwatch;
    public static final FlagBit searchAutoZoomOff = secondaryFlag67108864;
    public static final FlagBit turnOnScreen = primaryFlag134217728;
    public static final FlagBit agentSymbolOff = primaryFlag65536;
    public static final FlagBit speedcamVotes = primaryFlag33554432;
    public static final FlagBit voiceDestinationOff = secondaryFlag524288;

    /**
     * Holds the few instance settings, which loadSettings writes through it.
     */
    public static final AppSettings instance = new AppSettings();

    public static final WidgetPosition overlayWidget = new WidgetPosition();

    /** The last known pro state per product key (CipherUtils.getProductKeys()). */
    public static final Map<String, Boolean> proCacheFlags = new HashMap<String, Boolean>();

    /** Indexed by OfflinePois.DatabaseType.value. */
    public static final int[] databaseVersions = new int[4];

    public static String mapOfflineCachePath = "";
    public static final String hereMapsSuffix = "/.here-maps";

    public static Long categoriesTimestamp = 0L;
    public static Long lastReminder = 0L;
    public static long lastLandscapeReminder = 0L;
    public static long offlineTimestamp = 0L;
    public static long offlinePoisTimestamp = 0L;
    public static long offlineCampingTimestamp = 0L;
    public static long offlineDieselTimestamp = 0L;
    public static long highwayPoisTimestamp = 0L;
    public static long offlineMapTimestamp = 0L;

    public static float truckHeight = 4.0f;
    public static float truckLength = 16.5f;
    public static float truckWidth = 2.55f;
    public static float truckWeightLimit = 40.0f;
    public static float truckWeightPerAxle = 11.5f;
    public static float poiDetailsSize = 0.5f;

    // speed camera warnings; the first six are kept as strings, as SettingsListFragment and
    // PoibaseApp write them
    public static int acousticWarningCount = 3;
    public static int exceedingSpeed = -1;
    public static int firstWarningSpeed = 30;
    public static int searchAngle = 90;
    public static int mobileTimestamp = 24;
    public static int speechRecMode = 0;
    public static int limitAnnExceed = -1;
    public static int limitAnnSeconds = 10;
    public static int limitTolCity = -1;
    public static int limitTolLand = -1;
    public static int maxspeedPrecision = 0;

    // start, background and Bluetooth
    public static int appStartCount = 0;
    public static int autostartConfidence = 60;
    public static int autostartMode = 0;
    public static int autostartType = 0;
    public static int mAutoStartMode = 0;
    public static int backgroundMonitoring = 0;
    public static int bluetoothDelay = 0;
    public static int bluetoothDelayEnd = 0;
    public static int bluetoothMode = 0;

    // routing and vehicle
    public static int euroDiesel = 0;
    public static int routingMaxTransitChanges = 2;
    public static int routingProfile = 0;
    public static int routingType = 0;
    public static int trafficCalc = 0;
    public static int truckDangerousGoods = 0;
    public static int truckTrailerCount = 0;

    // guidance and speech
    public static int guidanceFirst = 20;
    public static int guidanceSecond = 5;
    public static int volumeOut = -1;

    // display and overlay
    public static int iconScale = 3;
    public static int lastCockpitMode = 0;
    public static int mapScheme = 1;
    public static int overlaySize = 50;
    public static int overlayTransparency = 128;
    public static int overlayWidgetShow = 0;

    public static int reviewStatus = 0;
    public static int tankFillingSize = 50;

    /**
     * Changed only by loadSettings and setLicenseAccepted.
     */
    private static boolean licenseAccepted = false;

    /**
     * Reached through instance; loadSettings fills it and setDontAskOfflineMaps changes it.
     */
    private boolean dontAskOfflineMaps = false;

    static SharedPreferences prefs(Context context) {
        // Every context gives the same default preferences file of the app.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int getIntString(SharedPreferences p, String key, int defaultValue) {
        // Example: a stored "45" gives 45; text that is not a number throws NumberFormatException,
        // and an int stored under the key throws ClassCastException.
        return Integer.parseInt(p.getString(key, Integer.toString(defaultValue)));
    }

    /**
     * Loads the settings. Without all, only the start and background values the services need
     * are read. A value stored with another type throws, and PoibaseApp then writes its defaults.
     * A key not stored gives the default declared with the field (so a reload after clearing the
     * preferences brings the defaults back).
     */
    public static void loadSettings(Context context, boolean all) {
        SharedPreferences p = prefs(context);
        autostartMode = p.getInt("key_autostart_mode", 0);
        // mAutoStartMode takes the freshly loaded value as well.
        mAutoStartMode = autostartMode;
        autostartType = p.getInt("key_autostart_type", 0);
        autostartConfidence = p.getInt("key_autostart_confidence", 60);
        backgroundMonitoring = p.getInt("key_background_monitoring", 0);
        bluetoothMode = p.getInt("key_bluetooth_mode", 0);
        bluetoothDelay = p.getInt("key_bluetooth_delay", 0);
        bluetoothDelayEnd = p.getInt("key_bluetooth_delay_end", 0);
        // The quick load stops here; every other field keeps the value it had before.
        if (!all)
            return;

        // Loads every registered set, the flags kept under their own key among them.
        for (FlagSet set : allSets)
            set.load(p);
        licenseAccepted = p.getBoolean("key_license_accepted", false);
        instance.dontAskOfflineMaps = p.getBoolean("key_dont_ask_offline_maps", false);

        exceedingSpeed = getIntString(p, "key_settings_exceeding_speed", -1);
        acousticWarningCount = getIntString(p, "key_settings_acoustic_warning_count", 3);
        searchAngle = getIntString(p, "key_settings_search_angle", 90);
        firstWarningSpeed = getIntString(p, "key_settings_first_warning", 30);
        mobileTimestamp = getIntString(p, "key_settings_mobile_timestamp", 24);
        speechRecMode = getIntString(p, "key_vote_speechrecmode", 0);
        volumeOut = p.getInt("key_volume_out", -1);
        limitAnnExceed = p.getInt("key_limit_ann_exceed", -1);
        limitAnnSeconds = p.getInt("key_limit_ann_radius", 10);
        limitTolCity = p.getInt("key_limit_tol_city", -1);
        limitTolLand = p.getInt("key_limit_tol_land", -1);
        maxspeedPrecision = p.getInt("key_maxspeed_precision", 0);

        appStartCount = p.getInt("key_app_start_count", 0);
        iconScale = p.getInt("key_settings_icon_scale", 3);
        lastCockpitMode = p.getInt("key_last_cockpit_mode", 0);
        mapScheme = p.getInt("key_map_scheme", 1);
        overlaySize = p.getInt("key_overlaywidget_size", 50);
        overlayTransparency = p.getInt("key_overlaywidget_transparency", 128);
        overlayWidgetShow = p.getInt("key_overlaywidget_show", 0);
        reviewStatus = p.getInt("key_review_status", 0);
        tankFillingSize = p.getInt("key_tankfilling_size", 50);
        poiDetailsSize = p.getFloat("key_poi_details_size", 0.5f);

        mapOfflineCachePath = p.getString("key_map_offline_cache_path", "");
        categoriesTimestamp = p.getLong("key_categories_timestamp", 0L);
        lastReminder = p.getLong("key_settings_last_reminder", 0L);
        lastLandscapeReminder = p.getLong("key_settings_last_landscape_reminder", 0L);
        offlineTimestamp = p.getLong("key_offline_timestamp", 0L);
        offlinePoisTimestamp = p.getLong("key_offline_pois_timestamp", 0L);
        offlineCampingTimestamp = p.getLong("key_offline_camping_timestamp", 0L);
        offlineDieselTimestamp = p.getLong("key_offline_diesel_timestamp", 0L);
        highwayPoisTimestamp = p.getLong("key_highway_pois_timestamp", 0L);
        offlineMapTimestamp = p.getLong("key_offline_map_timestamp", 0L);
        // One key per database type, key_database_version_0 to key_database_version_3.
        for (int i = 0; i < databaseVersions.length; i++)
            databaseVersions[i] = p.getInt("key_database_version_" + i, 0);

        // Cleared first so a product key no longer stored drops out; a key never stored stays
        // absent rather than reading as false.
        proCacheFlags.clear();
        for (String productKey : CipherUtils.getProductKeys()) {
            if (p.contains("key_pro_cache_" + productKey))
                proCacheFlags.put(productKey, p.getBoolean("key_pro_cache_" + productKey, false));
        }

        // Ends with the routing values, which loadRoutingSettings can also read on its own.
        loadRoutingSettings(context);
    }

    public static void loadRoutingSettings(Context context) {
        SharedPreferences p = prefs(context);
        routingProfile = p.getInt("key_routing_profile", 0);
        routingType = p.getInt("key_routing_type", 0);
        trafficCalc = p.getInt("key_traffic_calc", 0);
        euroDiesel = p.getInt("key_euro_diesel", 0);
        routingMaxTransitChanges = p.getInt("key_routing_max_transit_changes", 2);
        truckHeight = p.getFloat("key_truck_height", 4.0f);
        truckLength = p.getFloat("key_truck_length", 16.5f);
        truckWidth = p.getFloat("key_truck_width", 2.55f);
        truckWeightLimit = p.getFloat("key_truck_weight_limit", 40.0f);
        truckWeightPerAxle = p.getFloat("key_truck_weight_per_axle", 11.5f);
        truckTrailerCount = p.getInt("key_truck_trailer_count", 0);
        truckDangerousGoods = p.getInt("key_truck_dangerous_goods", 0);
        guidanceFirst = p.getInt("key_guidance_first", 20);
        guidanceSecond = p.getInt("key_guidance_second", 5);
    }

    public static void saveRoutingSettings(Context context) {
        // Writes the keys and types that loadRoutingSettings reads, all in one apply.
        prefs(context).edit()
                .putInt("key_routing_profile", routingProfile)
                .putInt("key_routing_type", routingType)
                .putInt("key_traffic_calc", trafficCalc)
                .putInt("key_euro_diesel", euroDiesel)
                .putInt("key_routing_max_transit_changes", routingMaxTransitChanges)
                .putFloat("key_truck_height", truckHeight)
                .putFloat("key_truck_length", truckLength)
                .putFloat("key_truck_width", truckWidth)
                .putFloat("key_truck_weight_limit", truckWeightLimit)
                .putFloat("key_truck_weight_per_axle", truckWeightPerAxle)
                .putInt("key_truck_trailer_count", truckTrailerCount)
                .putInt("key_truck_dangerous_goods", truckDangerousGoods)
                .putInt("key_guidance_first", guidanceFirst)
                .putInt("key_guidance_second", guidanceSecond)
                .apply();
    }

    // --- licence: accepted only once the licence screen says so

    public static boolean isLicenseAccepted() {
        return licenseAccepted;
    }

    /** Called by the licence screen when the user accepts (or declines) the licence. */
    public static void setLicenseAccepted(Context context, boolean accepted) {
        // Memory first, then stored with apply, which writes in the background.
        licenseAccepted = accepted;
        prefs(context).edit().putBoolean("key_license_accepted", accepted).apply();
    }

    /**
     * Caches the pro state of one product key. A state seen while both states are known is
     * stored; an early active state is kept for this run only.
     */
    public static void setProCache(Context context, boolean active, String productKey, boolean bothStates) {
        // Memory always takes the state; the preferences only when bothStates is true, so a
        // restart forgets a state cached without it.
        proCacheFlags.put(productKey, active);
        if (bothStates)
            prefs(context).edit().putBoolean("key_pro_cache_" + productKey, active).apply();
    }

    // --- login and server

    /** The stored login, or null when none was stored. */
    public static UserData loadLogin() {
        SharedPreferences p = prefs(PoibaseApp.instance);
        boolean guest = p.getBoolean("key_user_guest", false);
        String email = p.getString("key_settings_email", "");
        // No email and no guest flag means no login and null; a guest may have an empty email.
        if (email.length() == 0 && !guest)
            return null;
        // The guest flag goes to UserData as "1" or "0".
        return new UserData(email, p.getString("key_settings_password", ""),
                p.getString("key_user_external_id", ""), guest ? "1" : "0");
    }

    public static void saveLogin(Context context, UserData data) {
        prefs(context).edit()
                .putString("key_settings_email", data.email)
                .putString("key_settings_password", data.password)
                .putString("key_user_external_id", data.externalId == null ? "" : data.externalId)
                .putBoolean("key_user_guest", data.isGuest())
                .apply();
    }

    public static void saveLoginTimestamps(Context context) {
        prefs(context).edit().putLong("key_last_login", System.currentTimeMillis()).apply();
    }

    public static String loadBaseUrl(Context context) {
        // null when no base URL was ever saved.
        return prefs(context).getString("key_base_url", null);
    }

    public static void saveBaseUrl(Context context, String url) {
        prefs(context).edit().putString("key_base_url", url).apply();
    }

    // --- last positions

    public static Location loadLastGpsLocation(Context context) {
        SharedPreferences p = prefs(context);
        // The latitude key marks a stored location; without it null is returned.
        if (!p.contains("key_last_gps_lat"))
            return null;
        Location location = new Location(p.getString("key_last_gps_provider", "gps"));
        // Coordinates are stored as the raw bits of the double in a long, so they come back
        // exactly as saved, for example 48.137 as 48.137.
        location.setLatitude(Double.longBitsToDouble(p.getLong("key_last_gps_lat", 0L)));
        location.setLongitude(Double.longBitsToDouble(p.getLong("key_last_gps_lon", 0L)));
        location.setTime(p.getLong("key_last_gps_time", 0L));
        return location;
    }

    public static void saveLastGpsLocation(Context context, Location location) {
        prefs(context).edit()
                .putString("key_last_gps_provider", location.getProvider())
                .putLong("key_last_gps_lat", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("key_last_gps_lon", Double.doubleToRawLongBits(location.getLongitude()))
                .putLong("key_last_gps_time", location.getTime())
                .apply();
    }

    public static GeoCoordinate loadLastMapPosition(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.contains("key_last_map_lat"))
            return null;
        return new GeoCoordinate(Double.longBitsToDouble(p.getLong("key_last_map_lat", 0L)),
                Double.longBitsToDouble(p.getLong("key_last_map_lon", 0L)));
    }

    public static void saveLastMapPosition(Context context, GeoCoordinate position) {
        prefs(context).edit()
                .putLong("key_last_map_lat", Double.doubleToRawLongBits(position.getLatitude()))
                .putLong("key_last_map_lon", Double.doubleToRawLongBits(position.getLongitude()))
                .apply();
    }

    public static void saveOverlayWidgetPosition(Context context) {
        // Uses the position in memory, loading the stored one first when none was read yet.
        Point position = overlayWidget.get(context);
        prefs(context).edit()
                .putInt("key_overlaywidget_x", position.x)
                .putInt("key_overlaywidget_y", position.y)
                .apply();
    }

    // --- objects kept as serialized Base64 text under their name

    @SuppressWarnings("unchecked")
    public static <T> T loadObject(Context context, String name) {
        String text = prefs(context).getString(name, null);
        if (text == null)
            return null;
        try {
            // The text is Base64 of Java serialization; a failure in decoding or reading gives
            // null, while the cast is unchecked and a wrong type only fails where the caller uses
            // the result.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            try {
                return (T) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObject(Context context, Object object, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The object and everything it references must be serializable; otherwise writeObject
            // throws and nothing is stored.
            out.writeObject(object);
            out.close();
            prefs(context).edit().putString(name, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- single values

    public static void saveExceedingSpeed(Context context) {
        // Written as a string, matching getIntString in loadSettings.
        prefs(context).edit().putString("key_settings_exceeding_speed", Integer.toString(exceedingSpeed)).apply();
    }

    public static void saveMobileTimestamp(Context context) {
        prefs(context).edit().putString("key_settings_mobile_timestamp", Integer.toString(mobileTimestamp)).apply();
    }

    public static void saveVolumeOut(Context context) {
        prefs(context).edit().putInt("key_volume_out", volumeOut).apply();
    }

    public static void saveLimitAnnExceed(Context context) {
        prefs(context).edit().putInt("key_limit_ann_exceed", limitAnnExceed).apply();
    }

    public static void saveLimitTolerances(Context context) {
        prefs(context).edit()
                .putInt("key_limit_tol_city", limitTolCity)
                .putInt("key_limit_tol_land", limitTolLand)
                .apply();
    }

    public static void saveBackgroundMonitoring(Context context) {
        prefs(context).edit().putInt("key_background_monitoring", backgroundMonitoring).apply();
    }

    public static int getBackgroundMonitoring(Context context) {
        // Rereads the stored value and falls back to the value in memory when none is stored.
        backgroundMonitoring = prefs(context).getInt("key_background_monitoring", backgroundMonitoring);
        return backgroundMonitoring;
    }

    public static int getAutostartMode(Context context) {
        // Same pattern as getBackgroundMonitoring: the stored value wins over the one in memory.
        autostartMode = prefs(context).getInt("key_autostart_mode", autostartMode);
        return autostartMode;
    }

    public static int getEuroDiesel(Context context) {
        euroDiesel = prefs(context).getInt("key_euro_diesel", euroDiesel);
        return euroDiesel;
    }

    public static int getMapScheme(Context context) {
        mapScheme = prefs(context).getInt("key_map_scheme", mapScheme);
        return mapScheme;
    }

    public static void saveMapScheme(Context context, int scheme) {
        mapScheme = scheme;
        prefs(context).edit().putInt("key_map_scheme", scheme).apply();
    }

    public static float getPoiDetailsSize(Context context) {
        // Returns the value in memory, which setPoiDetailsSize may have changed without storing
        // it.
        return poiDetailsSize;
    }

    /** Sets the split of the POI details in memory; savePoiDetailsSize stores it. */
    public static void setPoiDetailsSize(Context context, float size) {
        poiDetailsSize = size;
    }

    public static void savePoiDetailsSize(Context context, float size) {
        poiDetailsSize = size;
        prefs(context).edit().putFloat("key_poi_details_size", size).apply();
    }

    public static int getAppStartCount(Context context) {
        appStartCount = prefs(context).getInt("key_app_start_count", appStartCount);
        return appStartCount;
    }

    public static void countAppStart(Context context) {
        // Rereads the stored count before adding one: a stored 4 becomes 5 both in memory and in
        // the preferences.
        appStartCount = getAppStartCount(context) + 1;
        prefs(context).edit().putInt("key_app_start_count", appStartCount).apply();
    }

    /** The automatic cockpit is off while the followPosition option is set to "turn off". */
    public static boolean isAutoCockpitDisabled(Context context) {
        // Goes through FlagSet.read, so the stored value decides, not an unsaved change in memory.
        return followPosition.set.read(context, followPosition.mask);
    }

    public static boolean getPrimaryFlag8(Context context) {
        // These getters read the stored set through FlagSet.read instead of the copy in memory.
        return primaryFlags.read(context, 8L);
    }

    public static boolean getPrimaryFlag64(Context context) {
        return primaryFlags.read(context, 64L);
    }

    public static boolean getPrimaryFlag1024(Context context) {
        return primaryFlags.read(context, 1024L);
    }

    public static boolean getPrimaryFlag262144(Context context) {
        return primaryFlags.read(context, 262144L);
    }

    public static boolean getSecondaryFlag33554432(Context context) {
        return secondaryFlags.read(context, 33554432L);
    }

    public static boolean getSecondaryFlag536870912(Context context) {
        return secondaryFlags.read(context, 536870912L);
    }

    public static boolean getTertiaryFlag256(Context context) {
        return tertiaryFlags.read(context, 256L);
    }

    public static boolean getTertiaryFlag512(Context context) {
        return tertiaryFlags.read(context, 512L);
    }

    public static void setTertiaryFlag512(Context context, boolean value, SaveMode mode) {
        tertiaryFlag512.set(context, value, mode);
    }

    // --- timestamps and paths

    public static void saveCategoriesTimestamp(Context context) {
        prefs(context).edit().putLong("key_categories_timestamp", categoriesTimestamp).apply();
    }

    public static void saveOfflineTimestamp(Context context) {
        prefs(context).edit().putLong("key_offline_timestamp", offlineTimestamp).apply();
    }

    public static void saveOfflinePoisTimestamp(Context context) {
        prefs(context).edit().putLong("key_offline_pois_timestamp", offlinePoisTimestamp).apply();
    }

    public static void saveOfflineCampingTimestamp(Context context) {
        prefs(context).edit().putLong("key_offline_camping_timestamp", offlineCampingTimestamp).apply();
    }

    public static void saveOfflineDieselTimestamp(Context context) {
        prefs(context).edit().putLong("key_offline_diesel_timestamp", offlineDieselTimestamp).apply();
    }

    public static void saveHighwayPoisTimestamp(Context context) {
        prefs(context).edit().putLong("key_highway_pois_timestamp", highwayPoisTimestamp).apply();
    }

    public static void saveOfflineMapTimestamp(Context context) {
        prefs(context).edit().putLong("key_offline_map_timestamp", offlineMapTimestamp).apply();
    }

    public static void saveDatabaseVersions(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < databaseVersions.length; i++) {
            // the server versions the updater fetched are now the installed ones
            if (app.poi.model.OfflinePois.indices[i] > -1)
                databaseVersions[i] = app.poi.model.OfflinePois.indices[i];
            // Every slot is written, each unchanged one with its current value.
            editor.putInt("key_database_version_" + i, databaseVersions[i]);
        }
        editor.apply();
    }

    public static void saveMapOfflineCache(Context context) {
        prefs(context).edit().putString("key_map_offline_cache_path", mapOfflineCachePath).apply();
    }

    /** The goods of the bit set truckDangerousGoods, in the order of the options dialog. */
    public static String describeDangerousGoods(int goods) {
        int[] labels = {R.string.explosive_goods, R.string.gas, R.string.inflammable, R.string.compostable,
                R.string.organic, R.string.poison, R.string.radioactive, R.string.corrosive,
                R.string.toxic_gases, R.string.water_toxic};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Bit i stands for labels[i]: goods 5 (bits 0 and 2) gives the first and third labels
            // joined by ", "; bits above 9 are ignored, and 0 gives the "none" string.
            if ((goods & (1 << i)) != 0) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(PoibaseApp.instance.getString(labels[i]));
            }
        }
        return text.length() > 0 ? text.toString() : PoibaseApp.instance.getString(R.string.none);
    }

    // --- instance settings

    public boolean isDontAskOfflineMaps() {
        return dontAskOfflineMaps;
    }

    public void setDontAskOfflineMaps(boolean value, SaveMode mode) {
        dontAskOfflineMaps = value;
        // Stored only with SET_AND_SAVE, under the key loadSettings reads.
        if (mode == SaveMode.SET_AND_SAVE)
            prefs(PoibaseApp.instance).edit().putBoolean("key_dont_ask_offline_maps", value).apply();
    }
}
