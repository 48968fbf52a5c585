/*
 * Connects an IndoorPositionManager built on the Robolectric application, with options that give
 * no app id override and leave both crowdsourcing switches on, and records each listener callback
 * in a list. The connect call completes synchronously here: state, readiness and the single
 * connected event are checked right after it returns, with no looper idled. The radio-map feature
 * and the combined ready check both stay false.
 */
package indoor.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import positioning.client.api.PositioningClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositionManagerTest {

    @Test
    public void connectingTellsTheListenersButLicensesNoRadioMap() {
        final List<String> events = new ArrayList<>();
        // Each callback appends a tag, so both the count and the order of events can be checked.
        IndoorPositionManager.ConnectionListener listener = new IndoorPositionManager.ConnectionListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectionFailed(PositioningClient.ConnectionError connectionError) {
                events.add("failed");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        };
        IndoorPositionManager manager = new IndoorPositionManager(RuntimeEnvironment.getApplication());
        manager.addListener(listener);

        manager.connect(new IndoorPositionManager.ConnectionOptions() {
            @Override
            public String getAppIdOverride() {
                return null;
            }

            @Override
            public boolean isSdCrowdsourcingDisabled() {
                return false;
            }

            @Override
            public boolean isHdCrowdsourcingDisabled() {
                return false;
            }
        });

        assertEquals(IndoorPositionManager.ConnectionState.Connected, manager.state);
        assertTrue(manager.isServiceReady());
        // Exactly one event arrives; a failure or disconnect alongside the connect would raise the
        // count.
        assertEquals(1, events.size());
        assertEquals("connected", events.get(0));
        // The feature licence check stays in force: no radio-map or HD feature is granted.
        assertFalse(IndoorPositionManager.hasRadioMapApiFeature());
        assertFalse(IndoorPositionManager.isReady(manager));
    }
}
