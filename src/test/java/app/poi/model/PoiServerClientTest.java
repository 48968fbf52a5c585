package app.poi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.LoginActivity;

import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in (job 10), votes (job 7) and deleting a camera (job 6) as PoiServerClient sends them to the POI server. */
@RunWith(RobolectricTestRunner.class)
public class PoiServerClientTest {

    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoginServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the call as the app does, off the main thread, and gives its result. */
    private static boolean inBackground(Callable<Boolean> call) throws Exception {
        // get rethrows anything the call throws wrapped in an ExecutionException, and throws
        // TimeoutException after 20 s, so a hung call fails the test instead of blocking it.
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void loggingInWithAnAccountSendsTheCredentialsEncryptedAfterTheClientCheck() throws Exception {
        // test values only: a 16-byte key and IV, as AES needs
        final PoiItem item = new PoiItem("app-key", "0123456789abcdef", "fedcba9876543210", null, true, "user@example.org", "secret99");

        assertTrue(inBackground(() -> PoiServerClient.instance.connectWith(item)));

        // The first request sends only the item's first argument as client.
        assertEquals("/auth.json?client=app-key", server.take("/auth.json").getPath());
        // Recomputes the expected hash: HMAC-SHA256 of c1, keyed with the item's second argument
        // and written as lower-case hex with two digits per byte, so the 32-byte MAC becomes 64
        // characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hash = new StringBuilder();
        for (byte b : mac.doFinal("c1".getBytes("UTF-8"))) {
            hash.append(String.format("%02x", b));
        }
        // The hash request must carry the session id S1 from the previous step.
        assertEquals("/auth/hash.json?hash=" + hash + "&sid=S1", server.take("/auth/hash.json").getPath());
        RecordedRequest login = server.take("/users/auth.json");
        assertEquals("POST", login.getMethod());
        String form = login.getBody().readUtf8();
        assertEquals("S1", LoginServer.field(form, "sid"));
        // NoPadding: the client fills the text up to the 16-byte AES block with NUL bytes, which
        // replace strips after decryption; the 8-byte password, for example, is sent as one block
        // with 8 NULs.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        // The same cipher object is reused for the password below; doFinal resets it to its
        // initial state after each call.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes("UTF-8")));
        assertEquals("user@example.org", new String(aes.doFinal(Base64.getDecoder().decode(LoginServer.field(form, "email"))), "UTF-8").replace("\0", ""));
        assertEquals("secret99", new String(aes.doFinal(Base64.getDecoder().decode(LoginServer.field(form, "password"))), "UTF-8").replace("\0", ""));
        assertTrue(PoiServerClient.instance.loggedIn);
        assertEquals("77", PoiServerClient.instance.userId);
        assertTrue(PoiServerClient.instance.isConnected());
    }

    @Test
    public void aPasswordWithUmlautsIsSentEncryptedAsUtf8() throws Exception {
        final PoiItem item = new PoiItem("app-key", "0123456789abcdef", "fedcba9876543210", null, true, "user@example.org", "geheim\u00e4\u00f6\u00fc");

        assertTrue(inBackground(() -> PoiServerClient.instance.connectWith(item)));

        String form = server.take("/users/auth.json").getBody().readUtf8();
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes("UTF-8")));
        // The password has 6 ASCII bytes and three umlauts of 2 UTF-8 bytes each, 12 bytes in all;
        // it decodes correctly only if the client encrypted the UTF-8 bytes.
        assertEquals("geheim\u00e4\u00f6\u00fc", new String(aes.doFinal(Base64.getDecoder().decode(LoginServer.field(form, "password"))), "UTF-8").replace("\0", ""));
    }

    @Test
    public void aRefusedAccountLoginLeavesTheAppLoggedOut() throws Exception {
        server.answer("/users/auth.json", 401, "{\"error\":{\"code\":401,\"type\":\"User_UnauthorizedException\"}}");
        final PoiItem item = new PoiItem("app-key", "0123456789abcdef", "fedcba9876543210", null, true, "user@example.org", "wrong99");

        assertFalse(inBackground(() -> PoiServerClient.instance.connectWith(item)));

        // Taking the request proves that the credentials were sent and refused, not that the login
        // stopped before reaching the server.
        server.take("/users/auth.json");
        assertFalse(PoiServerClient.instance.loggedIn);
        assertFalse(PoiServerClient.instance.isConnected());
    }

    @Test
    public void confirmingACameraPostsAnUpVoteForItWithTheSession() throws Exception {
        server.loginAsGuest();
        server.answer("/ps/pois/votes.json", 200, "{\"created\":1}");

        // The second argument false, with the id 42, yields an up vote with value 1.
        assertTrue(inBackground(() -> PoiServerClient.instance.confirmPoi(42, false)));

        RecordedRequest vote = server.take("/ps/pois/votes.json");
        assertEquals("POST", vote.getMethod());
        assertTrue(vote.getPath(), vote.getPath().contains("sid=S1"));
        String form = vote.getBody().readUtf8();
        assertTrue(form, form.contains("name=\"vote\""));
        assertTrue(form, form.contains("{\"value\":1,\"poi\":{\"id\":42}}"));
    }

    @Test
    public void aFailedVoteLogsInAgainAndIsSentOnceMore() throws Exception {
        server.loginAsGuest();
        // The answers are queued in order: the first vote gets a 500, the repeated one gets 200.
        server.answer("/ps/pois/votes.json", 500, "{}").answer("/ps/pois/votes.json", 200, "{\"created\":1}");

        assertTrue(inBackground(() -> PoiServerClient.instance.downVotePoi(7)));

        // Both recorded votes carry the same down vote, value -1 for POI 7, so the retry resends
        // the original request unchanged.
        assertTrue(server.take("/ps/pois/votes.json").getBody().readUtf8().contains("{\"value\":-1,\"poi\":{\"id\":7}}"));
        assertTrue(server.take("/ps/pois/votes.json").getBody().readUtf8().contains("{\"value\":-1,\"poi\":{\"id\":7}}"));
        assertEquals(7, PoiServerClient.downVotedPoiId);
    }

    @Test
    public void withoutALoginNoVoteIsSent() throws Exception {
        server.answer("/auth.json", 500, "{}");
        // Replaces the connect parameters with an item whose fifth argument is false and whose
        // email and password are empty; the login then goes to /auth.json, which answers 500 here.
        PoiServerClient.instance.connectParams = new PoiItem("YOUR_APP_KEY_6", "YOUR_API_KEY_006", "YOUR_CIPHER_IV__", null, false, "", "");

        assertFalse(inBackground(() -> PoiServerClient.instance.confirmPoi(42, false)));

        server.take("/auth.json");
        // requests holds every call the server saw, so no vote request may appear among them.
        for (RecordedRequest r : server.requests) {
            assertFalse(r.getPath(), r.getPath().startsWith("/ps/pois/votes.json"));
        }
    }

    private static String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s, running whatever is posted to the main looper every 20 ms so that
        // a toast posted from another thread is shown; it returns null if no toast came in time.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deletingACameraSendsTheReasonAndTellsTheUser() throws Exception {
        server.loginAsGuest();
        server.answer("/ps/pois/42.json", 200, "{\"deleted\":1}");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Called on the test thread, unlike the other calls; the result reaches the user only as a
        // toast, which awaitToast waits for.
        PoiServerClient.instance.deletePoi(activity, "moved away", 42);

        assertEquals(PoibaseApp.instance.getString(R.string.deletion_successful), awaitToast());
        RecordedRequest delete = server.take("/ps/pois/42.json");
        assertEquals("DELETE", delete.getMethod());
        // The reason is form encoded in the query, so its space becomes a plus.
        assertTrue(delete.getPath(), delete.getPath().contains("reason=moved+away"));
        assertTrue(delete.getPath(), delete.getPath().contains("sid=S1"));
    }
}
