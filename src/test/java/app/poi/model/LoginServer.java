package app.poi.model;

import app.gui.cockpit.BaseActivity;
import de.calrenix.poibase.app.PoibaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import start.PoiServer;

/**
 * Not a test: the POI server of start.PoiServer with the login steps answered (auth.json, the hash
 * check, the user login) and other paths answered from what a test scripts; 404 for the rest.
 * Every request is kept for the test to read. Starts with a fresh PoiServerClient.
 */
public class LoginServer extends Dispatcher {

    public final MockWebServer server;
    public final String root;
    public final LinkedBlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    public final Map<String, ConcurrentLinkedQueue<MockResponse>> scripted = new ConcurrentHashMap<>();

    public LoginServer() throws Exception {
        // The app's holder and the static instance are pointed at the same fresh client, so no
        // session from an earlier test carries over.
        PoiServerClient.instance = new PoiServerClient();
        PoibaseApp.instance.serverClient = PoiServerClient.instance;
        server = PoiServer.start();
        // Resource links in the login answers are built on root, so the app follows them back to
        // this server.
        root = "https://localhost:" + server.getPort() + "/";
        server.setDispatcher(this);
    }

    /** The next answer for requests whose path (without query) is this. */
    public LoginServer answer(String path, int code, String body) {
        // Each scripted answer is used once, in the order added. When the queue runs empty, the
        // defaults below answer again.
        scripted.computeIfAbsent(path, k -> new ConcurrentLinkedQueue<>()).add(new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Every request is recorded before it is answered, including those that get 404.
        requests.add(request);
        // The query is dropped so session parameters do not change which answer matches.
        String path = request.getPath().split("\\?")[0];
        ConcurrentLinkedQueue<MockResponse> queue = scripted.get(path);
        // A scripted answer takes precedence over the default answer for the same path.
        MockResponse next = queue == null ? null : queue.poll();
        if (next != null) {
            return next;
        }
        if (path.equals("/auth.json")) {
            // Each login answer points to the next step: auth.json, then auth/hash.json, then
            // users/auth.json.
            return ok("{\"checksum\":\"c1\",\"client\":{\"valid\":\"1\",\"auth\":{\"resource\":\"" + root + "auth/hash.json\"}},"
                    + "\"session\":{\"id\":\"S1\",\"parameter\":\"sid\"}}");
        } else if (path.equals("/auth/hash.json")) {
            return ok("{\"authenticated\":\"1\",\"users\":{\"resource\":\"" + root + "users.json\",\"auth\":{\"required\":\"0\",\"resource\":\""
                    + root + "users/auth.json\"}}}");
        } else if (path.equals("/users/auth.json")) {
            return ok("{\"authenticated\":\"1\",\"user\":{\"id\":\"77\",\"resource\":\"" + root + "users/77.json\"}}");
        } else if (path.equals("/ps/categories.json") || path.equals("/ps/pois/post.json") || path.equals("/users/77/activations.json")) {
            // One empty list answers all three paths; each reads its own key from it.
            return ok("{\"list\":{\"total\":0,\"limit\":100,\"offset\":0,\"current_datetime\":\"2026-12-14 10:00:00\",\"categories\":[],\"pois\":[],\"activations\":[]}}");
        }
        return new MockResponse().setResponseCode(404).setBody("{}");
    }

    public static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    /** The next request the app sent to this path (query left out), waiting up to 30 s. */
    public RecordedRequest take(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        RecordedRequest r;
        // Each poll waits only for the time left. Requests to other paths are dropped while
        // waiting, and a deadline already passed makes the poll return null.
        while ((r = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (r.getPath().split("\\?")[0].equals(path)) {
                return r;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** Logs in as a guest (no e-mail, no password) the way the app's sync does, off the main thread. */
    public void loginAsGuest() throws Exception {
        login("", "");
    }

    /** Logs in with this account the way the app's login screen does, off the main thread. */
    public void login(String email, String password) throws Exception {
        final PoiItem item = new PoiItem("YOUR_APP_KEY_6", "YOUR_API_KEY_006", "YOUR_CIPHER_IV__", null, false, email, password);
        Thread t = new Thread(() -> PoiServerClient.instance.connectWith(item));
        t.start();
        t.join(30000);
        // Success is judged by the client's state, since the join may return at the cap with the
        // login still running.
        if (!PoiServerClient.instance.isConnected()) {
            throw new AssertionError("login failed");
        }
        // Requests made during login are dropped, so take() sees only what follows.
        requests.clear();
    }

    /** The value of a field of a multipart form the app posted, or null. */
    public static String field(String form, String name) {
        // Header lines up to the blank line are skipped. The value runs lazily to the CRLF before
        // the next boundary, and DOTALL lets it span lines. A missing field gives null rather than
        // failing.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "name=\"" + java.util.regex.Pattern.quote(name) + "\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", java.util.regex.Pattern.DOTALL).matcher(form);
        return m.find() ? m.group(1) : null;
    }

    public void stop() throws Exception {
        // the app's background threads still hold this client: without login data they stop reconnecting
        PoiServerClient.instance.connectParams = null;
        PoiServerClient.instance.connectionState.set(0);
        server.shutdown();
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        // A new client for the next test. The old one stays with the background threads that still
        // hold it.
        PoiServerClient.instance = new PoiServerClient();
        PoibaseApp.instance.serverClient = PoiServerClient.instance;
        // the overlay-permission prompt of the screens the tests opened; a new process starts without it
        BaseActivity.permissionDialogShown = false;
    }
}
