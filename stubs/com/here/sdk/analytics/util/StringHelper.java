// Stand-in for the HERE analytics StringHelper: string helpers of the analytics code.
package com.here.sdk.analytics.util;

public final class StringHelper {
    private StringHelper() {
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
