package app.locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context so that its resources use a given locale, and names the product keys: the
 * state names under which the data toggles cache their pro state, in toggle order 0 speed cams,
 * 1 camping, 2 diesel.
 */
public class CipherUtils {

    /**
     * The index of a key is its toggle number, so new keys go at the end.
     */
    private static final String[] productKeys = {"speedcams", "camping", "diesel"};

    public static String[] getProductKeys() {
        // The shared array itself is returned, so writing into it changes the keys for every
        // caller.
        return productKeys;
    }

    /** A context whose configuration carries the locale. */
    public static Context wrapContext(Context context, Locale locale) {
        // The copy keeps the context's other settings and leaves the original context's resources
        // as they were.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Same as wrapContext.
     */
    public static Context wrapLocale(Context context, Locale locale) {
        return wrapContext(context, locale);
    }
}
