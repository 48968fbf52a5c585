/*
 * Chooses US English or German as the app locale once per process and installs it as the JVM
 * default locale. A stored flags preference can force the choice; otherwise a German system
 * language selects Germany and any other language selects US. Later calls return the cached answer
 * without reading preferences again.
 */
package app.destinations;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    public static Locale savedLocale;

    public static Locale appLocale;

    public static boolean applyLanguage (Context context) {

        if (appLocale!=null) {
            // Identity comparison is enough, because appLocale is only ever set to one of the two
            // Locale constants.
            return (appLocale==Locale.US);
        }

        String prefKeyName = "key_abstract_flag_2nd";
        long flags = PreferenceManager.getDefaultSharedPreferences(context).getLong(prefKeyName, 0);

        boolean localeUS;

        // When the first flag is set, a choice has been stored and the second flag decides it.
        if (GeoUtils.hasLongFlag(flags, 0x10000000)) {
            localeUS = GeoUtils.hasLongFlag(flags, 0x8000000);
        } else {
            String systemLanguage = Locale.getDefault().getLanguage().substring(0,2);
            localeUS = !(systemLanguage.compareToIgnoreCase("de") == 0);
        }

        if (localeUS) {
            LocaleHelper.appLocale = Locale.US;
            // savedLocale keeps the previous default before it is replaced.
            savedLocale = Locale.getDefault();
            if (appLocale!=null)
                Locale.setDefault(appLocale);
        } else {
            LocaleHelper.appLocale = Locale.GERMANY;
            savedLocale = Locale.getDefault();
            if (appLocale!=null)
                Locale.setDefault(appLocale);
        }

        return (appLocale==Locale.US);

    }

}
