/*
 * Runs DatabaseUpdater on its own thread against a mock server that knows only the highway export.
 * The export is a real SQLite database, built through PoiDbHelper and zipped. Every requested path
 * is recorded, so the test can check which requests the updater made, and in what order, across
 * two runs. It also checks the imported POI, the stored timestamp and the stored version. The
 * default HTTPS socket factory and the static HTTP state are swapped in setUp and restored in
 * tearDown.
 */
package app.gui.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.OfflinePois;
import app.poi.model.PoiDbHelper;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.PoiServer;

/**
 * Offline databases: at start the updater asks downloads/versions.json, fetches the zipped
 * export database from downloads/download.json and imports its POIs; unpaid, only the free highway
 * data is fetched, and a database that is up to date is not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdaterTest {

    private MockWebServer server;
    private SSLSocketFactory defaultSockets;
    /**
     * Synchronized because the dispatcher adds paths on the server's thread while the test thread
     * reads them.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        PoibaseApp.instance.initializeApp(null, false);
        zip = exportDatabaseZip();
        server = PoiServer.start();
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Requests made with HttpsURLConnection use the same socket factory as HttpApi.client. The
        // original factory is put back in tearDown.
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpApi.client.sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                if (path.startsWith("/downloads/versions.json?name=PoiBaseDB_export_highway")) {
                    // Version 3 is the value later expected in AppSettings.databaseVersions. It is
                    // also why the second run finds nothing newer.
                    return new MockResponse().setBody("{\"versions\":{\"PoiBaseDB_export_highway\":3}}");
                }
                if (path.startsWith("/downloads/download.json?name=PoiBaseDB_export_highway")) {
                    return new MockResponse().setBody(new Buffer().write(zip));
                }
                // Any other request still lands in paths, so it would break the size asserts.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets);
        // Every slot is set back to -1 so nothing the import set carries into the next test.
        java.util.Arrays.fill(OfflinePois.indices, -1);
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        server.shutdown();
    }

    /** An export database as the server ships it: one highway POI and its data timestamp. */
    private static byte[] exportDatabaseZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built with the app's own helper, so the tables match what the import reads.
        PoiDbHelper helper = new PoiDbHelper(context, "export_build");
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues poi = new ContentValues();
        poi.put("id", 901);
        poi.put("lat", 52500000);
        poi.put("lon", 13400000);
        poi.put("category", "#167867#");
        poi.put("txt_name", "Rest area");
        db.insert("pois", null, poi);
        ContentValues stamp = new ContentValues();
        // Row 0, column -1 holds the data timestamp; the same value is expected in
        // AppSettings.highwayPoisTimestamp.
        stamp.put("row", 0);
        stamp.put("col", -1);
        stamp.put("val", "1764583200000");
        db.insert("valuestbl", null, stamp);
        // Closing first gives the file on disk the full database before its bytes are read.
        helper.close();
        File file = context.getDatabasePath("export_build");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("PoiBaseDB_export"));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
        // The scratch database is removed once its bytes are in the zip.
        context.deleteDatabase("export_build");
        return bytes.toByteArray();
    }

    private static void runUpdater() throws InterruptedException {
        // The activity is built but not set up; it only serves as the updater's context.
        final POIbaseMainActivity activity = Robolectric.buildActivity(POIbaseMainActivity.class).get();
        Thread worker = new Thread(new DatabaseUpdater(activity));
        worker.start();
        // Waits at most 30 s. If the updater hangs, the test carries on and the asserts fail.
        worker.join(30000);
    }

    private static int highwayPois() {
        // A count of 1 shows the import happened and that the POI is stored only once.
        try (Cursor c = PoibaseApp.instance.getPoiDatabase().rawQuery("SELECT count(*) FROM pois WHERE id = 901", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void unpaidTheHighwayDatabaseIsFetchedOnceAndImported() throws Exception {
        runUpdater();

        assertEquals(2, paths.size());
        assertTrue(paths.get(0), paths.get(0).startsWith("/downloads/versions.json?name=PoiBaseDB_export_highway"));
        assertTrue(paths.get(1), paths.get(1).startsWith("/downloads/download.json?name=PoiBaseDB_export_highway"));
        assertEquals(1, highwayPois());
        assertEquals(1764583200000L, AppSettings.highwayPoisTimestamp);
        assertEquals(3, AppSettings.databaseVersions[OfflinePois.DatabaseType.DatabaseHighway.value]);

        paths.clear();
        runUpdater();

        // The stored version 3 equals the server's 3, so only the version query is sent.
        assertEquals(1, paths.size());
        assertTrue(paths.get(0), paths.get(0).startsWith("/downloads/versions.json?name=PoiBaseDB_export_highway"));
    }
}
