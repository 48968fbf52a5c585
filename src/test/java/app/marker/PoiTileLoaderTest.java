package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.gui.cockpit.MapController;

import com.here.android.mpa.common.GeoBoundingBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quad key of a map tile as PoiTileLoader reads it before it asks the server for the tile's POIs. */
@RunWith(RobolectricTestRunner.class)
public class PoiTileLoaderTest {

    /**
     * speedcamsOnly is static and shared by every test, so the value found here is put back after
     * each one.
     */
    private final int savedMode = MapController.speedcamsOnly;

    @After
    public void tearDown() {
        MapController.speedcamsOnly = savedMode;
    }

    @Test
    public void aQuadKeyGivesTheBoxOfItsTileAndAKeyWithAnotherDigitIsRefused() {
        // speed cams only: the query needs no category filter; with no server session it fails
        MapController.speedcamsOnly = 1;
        PoiTileLoader loader = new PoiTileLoader();
        // The fetch fails without a session, but the loader has already worked out the tile's box
        // from the key.
        assertNull(PoiTileLoader.fetchFromServer(loader, 5000, "120210233222"));
        GeoBoundingBox box = loader.boundingBox;
        // tile 2200/1343 of zoom 12 (digits 1 add x, 2 add y, 3 add both)
        assertEquals(52.536273, box.getTopLeft().getLatitude(), 1e-5);
        assertEquals(13.359375, box.getTopLeft().getLongitude(), 1e-5);
        assertEquals(52.482780, box.getBottomRight().getLatitude(), 1e-5);
        // The zoom is 12, so there are 4096 tiles per row and a tile spans 360/4096 =
        // 0.087890625°. So x = 2200 gives 2200·0.087890625 − 180 = 13.359375, and the right edge
        // is 13.447266.
        assertEquals(13.447266, box.getBottomRight().getLongitude(), 1e-5);

        PoiTileLoader refused = new PoiTileLoader();
        // "a" is not a quad digit. The key is still kept as the last query, but no box is made.
        assertNull(PoiTileLoader.fetchFromServer(refused, 5000, "1202102332a2"));
        assertEquals("1202102332a2", refused.lastQuery);
        assertNull(refused.boundingBox);
    }
}
