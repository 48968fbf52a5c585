package app.poi.core.crash;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

/**
 * Crash reporter: the uncaught-exception handler writes each crash as a ".stacktrace" file into
 * filesPath, and StartupTask posts the files it finds at the next start to url. The app fills in
 * the static fields before StartupTask runs.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static String url = null;
    public static String appVersion = "unknown";
    public static String appPackage = "unknown";
    public static String filesPath = null;
    public static String phoneModel = "unknown";
    public static String androidVersion = "unknown";

    public static final String TRACE_SUFFIX = ".stacktrace";

    /**
     * The handler that was default before register. Each crash is passed on to it, so the usual
     * crash handling still follows.
     */
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReporter(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * Installs the handler in front of the current default handler, once.
     */
    public static synchronized void register() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The type check keeps a second register call from chaining the reporter behind itself,
        // which would write every crash twice.
        if (!(current instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Without filesPath nothing is written, but the crash is still passed on.
        if (filesPath != null) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            // The number runs from 0 to 99998 and keeps files of one version apart. If a number
            // repeats, FileWriter replaces the earlier file.
            String name = appVersion + "-" + Integer.toString(new Random().nextInt(99999)) + TRACE_SUFFIX;
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter(new File(filesPath, name)));
                try {
                    out.write(trace.toString());
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
