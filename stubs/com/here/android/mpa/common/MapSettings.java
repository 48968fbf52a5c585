// Stand-in for the HERE SDK's MapSettings: keeps the disk cache root the app chooses. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.io.File;

public class MapSettings {
    private static String diskCacheRootPath;
    private static String intentName;

    private MapSettings() {
    }

    /** Keeps path (created if missing) as the cache root; false if it is empty or cannot be made. */
    public static synchronized boolean setIsolatedDiskCacheRootPath(String path, String intent) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        diskCacheRootPath = path;
        intentName = intent;
        return true;
    }
}
