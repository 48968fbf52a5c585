package app.poi.core.crash;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Finds the crash files the reporter left in its files folder.
 */
public class BuildInfo {

    /**
     * Names of the ".stacktrace" files in CrashReporter.filesPath; null when the folder is not
     * known or cannot be listed.
     */
    public static String[] getStackTraceFiles() {
        if (CrashReporter.filesPath == null) {
            return null;
        }
        File dir = new File(CrashReporter.filesPath);
        // File.list gives null when the folder does not exist or cannot be read, and an empty
        // array when it holds no matching file.
        return dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Only the suffix is checked, so any file ending in it is returned, not only crash
                // files.
                return name.endsWith(CrashReporter.TRACE_SUFFIX);
            }
        });
    }
}
