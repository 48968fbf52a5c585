package app.marker;

import static org.junit.Assert.assertEquals;

import app.poi.model.LoginServer;
import de.calrenix.poibase.app.PoibaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The five-minute refresh of the loaded tiles: deleted POIs first, then the changed ones since the last sync. */
@RunWith(RobolectricTestRunner.class)
public class PoiUpdaterTest {

    private LoginServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aFailedQueryForDeletedPoisKeepsTheSyncTimeSoTheNextRefreshAsksAgain() throws Exception {
        server = new LoginServer();
        server.loginAsGuest();
        final PoiUpdater updater = new PoiUpdater(1, 1);
        PoibaseApp.instance.poiUpdater = updater;
        updater.tiles.put("120210233222", new PoiTileLoader());
        updater.lastSync = 1797238800000L;
        // an empty answer to the deleted query; the changed query answers with no POIs
        server.answer("/ps/pois/deleted.json", 200, "");

        Thread refresh = new Thread(() -> updater.updatePois(-1));
        refresh.start();
        refresh.join(30000);

        server.take("/ps/pois/deleted.json");
        assertEquals(1797238800000L, updater.lastSync);
    }
}
