/*
 * Runnable that overlays the indexer's visited tiles and its tiles without hits as translucent
 * blue squares with a transparent outline.
 */
package app.petrol.routeinfo;

import android.graphics.Color;

import java.util.HashSet;

public class HighlightTilesTask implements Runnable {

        public final PetrolRouteInfoPanel map;
        public HighlightTilesTask(PetrolRouteInfoPanel map) {
            this.map = map;
        }

        @Override
        public void run() {
            // Cloning keeps the addAll below from adding entries to the shared visitedTiles set.
            HashSet<String> tiles = (HashSet<String>) map.visitedTiles.clone();
            tiles.addAll(map.tilesWithoutHits);
            // overlay the tiles which have been analysed
            map.drawTiles(map.mapContainer, tiles, Color.argb(0, 0, 0, 0), Color.argb(40, 0, 0, 255));

        }
    }
