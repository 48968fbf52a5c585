/*
 * Checks the watch reply path: VoteBroadcastReceiver gets a RemoteInput reply whose voice text is
 * the "seen" choice. It then posts an up vote for the POI in the intent and broadcasts close_vote
 * locally with that id. A local receiver collects the ids of the close_vote broadcasts, and the
 * LoginServer records the vote.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import app.poi.model.LoginServer;
import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

/** From the watch: a reply to the camera notification votes for the camera. */
@RunWith(RobolectricTestRunner.class)
public class VoteBroadcastReceiverTest {

    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        // The permissions the manifest declares are granted, as on a device (BLUETOOTH for the voice).
        new Start().prepareDevice();
        server = new LoginServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theWatchsSeenChoiceConfirmsTheCameraAndClosesTheVote() throws Exception {
        server.loginAsGuest();
        server.answer("/ps/pois/votes.json", 200, "{\"created\":1}");
        final List<Integer> closed = new ArrayList<>();
        // Collects the id of every close_vote broadcast, or -1 if the extra is missing, so one
        // entry proves exactly one close for the right POI.
        LocalBroadcastManager.getInstance(PoibaseApp.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getIntExtra("extra_poi_id", -1));
            }
        }, new IntentFilter("close_vote"));
        Intent reply = new Intent("action_demand").putExtra("extra_poi_id", 42);
        Bundle results = new Bundle();
        // the "seen" choice SpeedCamNotifier offers on the watch, in any case
        results.putCharSequence("extra_voice_reply", PoibaseApp.instance.getString(R.string.str_cockpitactivity_speedcamseen).toUpperCase());
        // Stores the bundle in the intent as a real RemoteInput reply does, under the
        // extra_voice_reply key.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("extra_voice_reply").build()}, reply, results);

        new VoteBroadcastReceiver().onReceive(PoibaseApp.instance, reply);
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // collected ids are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, closed.size());
        assertEquals(42, (int) closed.get(0));
        assertTrue(server.take("/ps/pois/votes.json").getBody().readUtf8().contains("{\"value\":1,\"poi\":{\"id\":42}}"));
    }
}
