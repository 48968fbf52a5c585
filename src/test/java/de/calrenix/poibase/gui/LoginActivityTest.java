/*
 * Tests the login screen, and in one test the changes screen, against a LoginServer fake that is
 * given answers per path and hands back the requests it received. The tests cover a password reset
 * that posts the entered address and clears the saved password, a community-drawing tick sent as a
 * POST, a login that leaves no loading dialog showing, and malformed input rejected before any
 * auth request. Results arrive from other threads, so the tests poll: they idle the main looper
 * between short sleeps, for up to 30 seconds, before checking dialogs and requests.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.destinations.LoadingDialog;
import app.poi.model.LoginServer;
import app.poi.model.PoiItem;
import app.poi.model.PoiServerClient;
import de.calrenix.poibase.app.PoibaseApp;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account screen: password reset and the checks before a login is tried. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A fresh fake server for each test, stopped again in tearDown.
     */
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoginServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Gives null for a dialog without a msg view, so any shown dialog can be tested against a
     * text.
     */
    private static String dialogText(Dialog dialog) {
        TextView msg = dialog.findViewById(R.id.msg);
        return msg == null ? null : msg.getText().toString();
    }

    /** Waits for a message dialog with this text, idling the main looper. */
    private static boolean awaitMessage(String text) throws InterruptedException {
        // Deadline of 30 seconds; when it passes the method returns false and the caller's
        // assertTrue fails.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling on each turn lets work posted to the main looper from other threads show its
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (text.equals(dialogText(dialog))) {
                    return true;
                }
            }
            // A short sleep gives the background work time before the next check.
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void aPasswordResetIsPostedForTheEnteredAddressAndClearsTheSavedPassword() throws Exception {
        server.loginAsGuest();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        // The saved address is expected to appear prefilled in the email field, as the assertion
        // after setup checks.
        prefs.edit().putString("key_settings_email", "user@example.org").putString("key_settings_password", "oldpass1").apply();
        // The answer is given before the screen starts, so it is ready whenever the reset request
        // arrives.
        server.answer("/users/password_reset.json", 200, "{\"reset\":\"1\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("user@example.org", login.emailField.getText().toString());

        login.findViewById(R.id.button_pw_lost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = null;
        // Dialogs whose message differs are skipped. If several match, the last one in the shown
        // list is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (login.getString(R.string.str_loginactivity_resendpw).equals(dialogText(dialog))) {
                ask = dialog;
            }
        }
        assertNotNull(ask);
        ask.findViewById(R.id.button_yes).performClick();

        // The recorded reset request is a form body, whose fields are read with LoginServer.field.
        RecordedRequest reset = server.take("/users/password_reset.json");
        String form = reset.getBody().readUtf8();
        assertEquals("user@example.org", LoginServer.field(form, "email"));
        assertEquals("S1", LoginServer.field(form, "sid"));
        // The mail-sent message arrives asynchronously, so it is awaited rather than checked at
        // once.
        assertTrue(awaitMessage(login.getString(R.string.str_loginactivity_mailsent)));
        // The default of null would show if the key were removed. The test expects the key to be
        // kept with an empty value.
        assertEquals("", prefs.getString("key_settings_password", null));
    }

    @Test
    public void theCommunityDrawingCheckBoxSendsTheNewStateToTheServer() throws Exception {
        // test values only: a 16-byte key and IV, as AES needs
        PoiItem account = new PoiItem("app-key", "0123456789abcdef", "fedcba9876543210", null, true, "user@example.org", "secret99");
        // The connection runs on a separate thread, joined for up to 30 seconds, so it finishes
        // before the changes screen opens.
        Thread login = new Thread(() -> PoiServerClient.instance.connectWith(account));
        login.start();
        login.join(30000);
        // Answers are given in the order the screen calls them: the revisions list, then two
        // replies for user 77. The first gives enabled 0 for the GET, the second is the reply to
        // the POST.
        server.answer("/ps/pois/revisions.json", 200, "{\"list\":{\"total\":0,\"offset\":0,\"limit\":800,\"revisions\":[]}}")
                .answer("/users/77.json", 200, "{\"user\":{\"poi_community_drawing\":{\"enabled\":0}}}")
                .answer("/users/77.json", 200, "{\"edited\":1}");
        ChangesActivity changes = Robolectric.buildActivity(ChangesActivity.class).setup().get();
        // Opening the screen reads the current drawing state with a GET, before any click.
        assertEquals("GET", server.take("/users/77.json").getMethod());
        shadowOf(Looper.getMainLooper()).idle();

        // The box started as enabled 0, so the click sends enabled 1 as JSON in the POST's user
        // field.
        changes.findViewById(R.id.communityEnabled).performClick();

        RecordedRequest sent = server.take("/users/77.json");
        assertEquals("POST", sent.getMethod());
        assertEquals("{\"poi_community_drawing\":{\"enabled\":1}}", LoginServer.field(sent.getBody().readUtf8(), "user"));
    }

    @Test
    public void aLoginLeavesNoWaitDialogShowing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailField.setText("user@example.org");
        login.passwordField.setText("secret99");

        // The click stores the running task in the static loginTask field. The loop below waits
        // until it is cleared.
        login.findViewById(R.id.email_sign_in_button).performClick();

        // The login's own wait dialog, then the category sync's.
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 seconds, idling the looper, until loginTask is null, which covers both
        // wait dialogs named above.
        while (LoginActivity.loginTask != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(LoginActivity.loginTask);
        // Dismissed dialogs can stay in the shown list, so only a LoadingDialog that is still
        // showing fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof LoadingDialog && dialog.isShowing());
        }
    }

    @Test
    public void aShortPasswordOrAnAddressWithoutAtSignIsNotSent() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An address without an at sign and a four-letter password, both expected to be rejected.
        login.emailField.setText("user.example.org");
        login.passwordField.setText("abcd");

        login.findViewById(R.id.email_sign_in_button).performClick();

        // No task is started, so validation stops the login before any network work.
        assertNull(LoginActivity.loginTask);
        assertEquals(login.getString(R.string.error_invalid_email), login.emailField.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), login.passwordField.getError().toString());
        // A short wait gives any stray request time to reach the fake server before its recorded
        // paths are checked.
        Thread.sleep(300);
        for (RecordedRequest r : server.requests) {
            assertFalse(r.getPath(), r.getPath().startsWith("/users/auth.json"));
        }
    }
}
