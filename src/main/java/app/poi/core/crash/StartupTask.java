/*
 * Sends the crash reports left over from earlier runs. start() registers the crash handler on the
 * calling thread before the new thread begins. run() then reads each stack trace file that
 * BuildInfo lists, posts it through post, and deletes it only after the post has returned.
 */
package app.poi.core.crash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Run once at app start: installs the crash handler, then on its own thread posts every crash
 * file left from earlier runs to CrashReporter.url and deletes it.
 */
public class StartupTask extends Thread {

    @Override
    public synchronized void start() {
        CrashReporter.register();
        super.start();
    }

    @Override
    public void run() {
        String[] files = BuildInfo.getStackTraceFiles();
        // With no files or no report address nothing is sent and the files stay for a later start.
        if (files == null || CrashReporter.url == null) {
            return;
        }
        for (String name : files) {
            File file = new File(CrashReporter.filesPath, name);
            try {
                StringBuilder trace = new StringBuilder();
                BufferedReader in = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        trace.append(line).append(System.getProperty("line.separator"));
                    }
                } finally {
                    in.close();
                }
                // the version is the file name up to the first '-'
                int dash = name.indexOf('-');
                // Example: a file named "abc-1.trace" gives "abc"; a name with no '-' or one
                // starting with '-' uses the running app's version.
                String version = dash > 0 ? name.substring(0, dash) : CrashReporter.appVersion;
                post(version, trace.toString());
                // Deleted only after post returned; a failed read or post throws before this
                // point, so the file is tried again on the next start.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one crash as a form.
     */
    public static void post(String version, String trace) throws Exception {
        // Every field is URL-encoded as UTF-8 so the body is a valid form even when the trace
        // holds line breaks and symbols.
        String body = "package_name=" + URLEncoder.encode(CrashReporter.appPackage, "UTF-8")
                + "&package_version=" + URLEncoder.encode(version, "UTF-8")
                + "&phone_model=" + URLEncoder.encode(CrashReporter.phoneModel, "UTF-8")
                + "&android_version=" + URLEncoder.encode(CrashReporter.androidVersion, "UTF-8")
                + "&stacktrace=" + URLEncoder.encode(trace, "UTF-8");

        HttpURLConnection con = (HttpURLConnection) new URL(CrashReporter.url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reading the response code completes the request; the code itself is not checked, so
            // any answer counts as sent.
            con.getResponseCode();
        } finally {
            con.disconnect();
        }
    }
}
