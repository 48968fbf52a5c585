package com.here.sdk.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.here.sdk.analytics.internal.AndroidPlatformCallsImpl;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Every getter reports an unavailable identifier as null rather than throwing; the telephony
 * getters catch only SecurityException, which they log through the platform calls.
 */
public final class DeviceIdRetriever {

    /**
     * Preference file and key that hold the cached MAC; changing either orphans the stored value,
     * so the next call reads the WifiManager again.
     */
    public static final String PREFS_NAME = "com.medio.client.android.eventsdk.DeviceIds",
        MAC_PREFERENCES_KEY = "macPrefsString";
    public final AndroidPlatformCallsImpl mPlatformCalls;

    public DeviceIdRetriever(final AndroidPlatformCallsImpl platformCalls) {
        mPlatformCalls = platformCalls;
    }

    /**
     * @return the IMEI of the phone, if possible. If unable to, or if the requesting package does not
     * hold the {@link android.Manifest.permission#READ_PHONE_STATE} then this returns null
     */
    public String getIMEI() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            //Don't call IMEI for CDMA phones
            if (tm.getPhoneType() == tm.PHONE_TYPE_GSM) {
                result = tm.getDeviceId();
            }
        } catch (SecurityException ex) {
            mPlatformCalls.logInfo("No permission to get IMEI: " + ex.getMessage());
        }
        return result;
    }

    /**
     * @return the IMSI of the phone, if possible. If unable to, or if the requesting package does not
     * hold the {@link android.Manifest.permission#READ_PHONE_STATE} then this returns null
     */
    public String getIMSI() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            int dataType = tm.getPhoneType();
            // Fetch SubscriberId only for GSM and CDMA phones
            if (dataType == tm.PHONE_TYPE_GSM || dataType == tm.PHONE_TYPE_CDMA) {
                result = tm.getSubscriberId();
            }
        } catch (SecurityException ex) {
            mPlatformCalls.logInfo("No permission to get IMSI: " + ex.getMessage());
        }
        return result;
    }

    /**
     * @return the MAC address of the device if available. Gets it from the WifiManager and persists
     * it in shared preferences. If unable to, or if the requesting package does not hold
     * {@code android.Manifest.permission#ACCESS_WIFI_STATE} this method returns null.
     */
    public String getMAC() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        if (c == null) {
            return null;
        }

        SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A cached value wins outright: once a MAC is stored, the WifiManager is never asked again
        // for this preference file.
        String fromPrefs = p.getString(MAC_PREFERENCES_KEY, null);
        if (fromPrefs != null) {
            result = fromPrefs;
        } else {
            result = getMACFromWiFiManager();
            // Null or empty results are not cached, so a later call tries the WifiManager again.
            if (result != null && result.length() > 0) {
                // remove all the colons and add leading zeros in the MAC address
                if (result.indexOf(':') != -1) {
                    // Example: "0:1a:b:23:45:67" becomes "001A0B234567". One-character parts get
                    // one leading zero, empty parts become "00", and letters are upper-cased.
                    String[] colonSeparatedParts = result.split(":");
                    StringBuilder sb = new StringBuilder(result.length());
                    for (String part : colonSeparatedParts) {
                        if (0 == part.length()) {
                            sb.append("00");
                        } else if (1 == part.length()) {
                            sb.append("0");
                        }
                        sb.append(part.toUpperCase(Locale.US));
                    }
                    result = sb.toString();
                }
                //saving to preferences
                SharedPreferences.Editor edit = p.edit();
                edit.putString(MAC_PREFERENCES_KEY, result);
                edit.apply();
            }
        }
        return result;
    }

    private String getMACFromWiFiManager() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        try {
            WifiManager m = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            if (null != m) {
                WifiInfo info = m.getConnectionInfo();
                if (null != info) {
                    result = info.getMacAddress();
                    if (null != result && result.length() > 0) {
                        // Lower case here; getMAC upper-cases only when it rebuilds a
                        // colon-separated address.
                        result = result.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a missing permission, is logged and yields null.
            mPlatformCalls.logInfo("Error getting MAC from WiFi: " + ex.getMessage());
        }
        return result;
    }

    /**
     * @return the MEID of the phone, if possible. If unable to, or if the requesting package does
     * not hold the {@link android.Manifest.permission#READ_PHONE_STATE} then this returns null
     */
    public String getMEID() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // Fetch MEID only for CDMA phones
            if (tm.getPhoneType() == tm.PHONE_TYPE_CDMA) {
                result = tm.getDeviceId();
            }
        } catch (SecurityException ex) {
            mPlatformCalls.logInfo("No permission to get MEID: " + ex.getMessage());
        }
        return result;
    }

    /**
     * @return the MSISDN of the phone, if possible. If unable to, or if the requesting package
     * does not hold the {@link android.Manifest.permission#READ_PHONE_STATE} then this returns null
     */
    public String getMSISDN() {
        String result = null;
        Context c = mPlatformCalls.getContext();
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // Fetch MSISDN only for GSM/WCDMA
            if (tm.getPhoneType() == tm.PHONE_TYPE_GSM) {
                result = tm.getLine1Number();
            }
        } catch (SecurityException ex) {
            mPlatformCalls.logInfo("No permission to get MSISDN: " + ex.getMessage());
        }
        return result;
    }

    /**
     * @return always null
     */
    public String getAndroidId() {
        String result = null;
        return result;
    }

    /**
     * @return Value stored in {@link Build#SERIAL}, or null if it equals {@link Build#UNKNOWN}
     * or cannot be read
     */
    public String getSerialNumber() {
        try {
            final Class<?> c = Build.class;
            // Field.get ignores its argument for static fields; a missing field or failed access
            // ends in the catch and returns null.
            final Field serialField = c.getDeclaredField("SERIAL");
            String result = (String) serialField.get(c);
            final Field unknownField = c.getDeclaredField("UNKNOWN");
            String unknown = (String) unknownField.get(c);
            // The match with Build.UNKNOWN ignores case.
            if (result != null && unknown != null && result.equalsIgnoreCase(unknown)) {
                return null;
            }
            return result;
        } catch (Exception ex) {
            mPlatformCalls.logInfo("getSerialNumber failed: " + ex.getMessage());
        }
        return null;
    }

    /**
     * @return the serial number of the device, or null if unable to fetch it, or if the requesting
     * package does not hold {@link android.Manifest.permission#READ_PHONE_STATE}
     */
    public String getTelSerialNumber() {
        String result = null;
        try {
            // There is no phone-type check here, so on a GSM phone this gives what getIMEI gives,
            // and on a CDMA phone what getMEID gives.
            result = ((TelephonyManager) mPlatformCalls.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException ex) {
            mPlatformCalls.logInfo("No permission to get telephony device id: " + ex.getMessage());
        }
        return result;
    }

}
