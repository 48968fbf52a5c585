/*
 * Checks the petrol station complaint screen against a LoginServer whose dispatch records every
 * request with petrol/complain in its path and answers it with the JSON in the answer field; all
 * other requests go to the base server. Each test sets answer, opens the screen and sends a
 * complaint with send, then finds the request with complaint(). It then polls the main looper for
 * the outcome: a finishing screen on success, or a dialog with the screen still open when the
 * server refuses.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.poi.model.LoginServer;
import app.settings.AppSettings;
import campingplus.poibase.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The petrol station complaint: what the screen sends and how it takes the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class PetrolComplaintTest {

    private LoginServer server;
    /**
     * Volatile because the test thread writes it and the mock server's dispatch thread reads it;
     * it must be set before send is called.
     */
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        server = new LoginServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().contains("petrol/complain")) {
                    requests.add(request);
                    return ok(answer);
                }
                return super.dispatch(request);
            }
        };
        // The guest login runs before any test, so complaints go out with a session.
        server.loginAsGuest();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aComplaintTakenByTheServerIsSentWithItsTypeAndTextAndClosesTheScreen() throws Exception {
        answer = "{\"complaintSucceeded\":1}";
        PetrolComplaint screen = send("Super E5 kostet 1,79");

        String sent = complaint().getBody().readUtf8();
        // The lengths 4 and 12 match "8a1b" and "wrongPriceE5"; spinner position 2 is expected to
        // send type wrongPriceE5.
        assertTrue(sent, sent.contains("name=\"station_id\"\r\nContent-Length: 4\r\n\r\n8a1b\r\n"));
        assertTrue(sent, sent.contains("name=\"complaint_type\"\r\nContent-Length: 12\r\n\r\nwrongPriceE5\r\n"));
        assertTrue(sent, sent.contains("Super E5 kostet 1,79"));
        // Polls for at most 200 rounds of 25 ms, about 5 seconds, idling the main looper so the
        // reply's handling can finish the screen.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aComplaintTheServerRefusesKeepsTheScreenOpenWithAMessage() throws Exception {
        answer = "{\"complaintSucceeded\":0}";
        PetrolComplaint screen = send("falscher Name");

        assertNotNull(complaint());
        // Same 5-second bound, waiting for any dialog to appear.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    /** Opens the complaint screen for station 8a1b (as the detail panel's link does) and sends a wrong E5 price. */
    private static PetrolComplaint send(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PetrolComplaint.class).putExtra("stationId", "8a1b");
        PetrolComplaint screen = Robolectric.buildActivity(PetrolComplaint.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.complaints_type)).setSelection(2);
        ((EditText) screen.findViewById(R.id.complaints_text)).setText(text);
        // The click only starts the send; the request and the reply are checked by the caller.
        screen.findViewById(R.id.send_complaint).performClick();
        return screen;
    }

    private RecordedRequest complaint() throws InterruptedException {
        RecordedRequest request;
        // Waits up to 10 seconds for each recorded request and drops those on other paths, such as
        // the login; a poll that times out ends the loop with a failure.
        while ((request = server.requests.poll(10, TimeUnit.SECONDS)) != null) {
            if (request.getPath().startsWith("/petrol/complain.json?")) {
                return request;
            }
        }
        throw new AssertionError("no complaint sent");
    }
}
