/*
 * Tests account creation on UserCreateActivity against a LoginServer that already holds a guest
 * session. setUp builds the screen and fills its form with matching passwords. The first test
 * checks the posted registration form, the saved login and that the screen finishes. The second
 * queues two refusals; the registration is tried again after a new login, and then nothing is
 * saved.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import app.poi.model.LoginServer;
import de.calrenix.poibase.app.PoibaseApp;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating an account on the server and keeping its login. */
@RunWith(RobolectricTestRunner.class)
public class UserCreateActivityTest {

    private LoginServer server;
    private UserCreateActivity screen;

    @Before
    public void setUp() throws Exception {
        server = new LoginServer();
        // The guest session comes first, so the registration carries its sid.
        server.loginAsGuest();
        screen = Robolectric.buildActivity(UserCreateActivity.class).setup().get();
        screen.email.setText("new@example.org");
        screen.password.setText("secret99");
        screen.passwordRepeat.setText("secret99");
        screen.firstName.setText("Ada");
        screen.lastName.setText("Lovelace");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls for up to 30 seconds while running the main looper; returns null if no toast appeared.
     */
    private static String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewAccountIsRegisteredAndItsLoginKept() throws Exception {
        // "registered":"1" marks the account as created.
        server.answer("/users.json", 200, "{\"registered\":\"1\",\"user\":{\"email\":\"new@example.org\"}}");

        screen.findViewById(R.id.button_create).performClick();

        assertEquals(screen.getString(R.string.str_usercreateactivity_usercreatedsuccess), awaitToast());
        RecordedRequest register = server.take("/users.json");
        assertEquals("POST", register.getMethod());
        String form = register.getBody().readUtf8();
        // LoginServer.field reads one named value from the multipart form.
        assertEquals("new@example.org", LoginServer.field(form, "email"));
        assertEquals("secret99", LoginServer.field(form, "password"));
        assertEquals("Ada", LoginServer.field(form, "firstname"));
        assertEquals("Lovelace", LoginServer.field(form, "lastname"));
        // The new account is registered as no guest, under the guest session S1.
        assertEquals("0", LoginServer.field(form, "is_guest"));
        assertEquals("S1", LoginServer.field(form, "sid"));
        // The login is kept in the default preferences under the settings keys, and the screen
        // then closes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        assertEquals("new@example.org", prefs.getString("key_settings_email", null));
        assertEquals("secret99", prefs.getString("key_settings_password", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedRegistrationIsTriedOnceMoreAfterANewLoginAndKeepsNothing() throws Exception {
        // Two refusals queued: one for the first try, one for the try after the new login.
        server.answer("/users.json", 200, "{\"registered\":\"0\"}").answer("/users.json", 200, "{\"registered\":\"0\"}");

        screen.findViewById(R.id.button_create).performClick();

        assertEquals(screen.getString(R.string.str_usercreateactivity_usercreatedfail), awaitToast());
        // Two takes show that exactly two registrations were posted.
        server.take("/users.json");
        server.take("/users.json");
        // With the "" default, an empty result means no email was saved.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).getString("key_settings_email", ""));
    }
}
