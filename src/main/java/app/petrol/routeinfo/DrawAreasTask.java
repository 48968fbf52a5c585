/*
 * Runnable that draws the panel's red and green hit lists as circles on its map container, using
 * the matching PoisOnRouteBase color for both outline and fill.
 */
package app.petrol.routeinfo;

public class DrawAreasTask implements Runnable {

        public final PetrolRouteInfoPanel map;

        public DrawAreasTask(PetrolRouteInfoPanel map) {
            this.map = map;
        }

        @Override
        public void run() {
            // debug
            map.drawCircles(map.mapContainer, map.redHits, PoisOnRouteBase.getRedColor(), PoisOnRouteBase.getRedColor());
            map.drawCircles(map.mapContainer, map.greenHits, PoisOnRouteBase.getGreenColor(), PoisOnRouteBase.getGreenColor());
        }

    }
