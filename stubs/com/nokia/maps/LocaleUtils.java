// Stand-in for the HERE SDK's internal LocaleUtils: the locale requests are made in. No engine.
package com.nokia.maps;

import java.util.Locale;

public class LocaleUtils {
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
