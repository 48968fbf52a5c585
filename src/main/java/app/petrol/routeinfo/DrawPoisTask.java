/*
 * Runnable that draws the panel's three offer lists onto its map container: on-road offers as
 * orange squares, off-road offers as red circles and other offers as green circles. Each call
 * passes radius 800, its own label prefix and postfix, and no fixed label.
 */
package app.petrol.routeinfo;

public class DrawPoisTask implements Runnable {

        public final PetrolRouteInfoPanel map;
        public DrawPoisTask(PetrolRouteInfoPanel map) {
            this.map = map;
        }

        @Override
        public void run() {


            String minOffRoad = "_DR_ minPriceOffRoad: " + map.prices.minPriceOffRoad;
            String maxOffRoad = "_DR_ maxPriceOffRoad: " + map.prices.maxPriceOffRoad;
            String minOnRoad = "_DR_ minPriceOnRoad: " + map.prices.minPriceOnRoad;
            String maxOnRoad = "_DR_ maxPriceOnRoad: " + map.prices.maxPriceOnRoad;

            // With a null label, drawPois numbers the markers from 1 in list order, so the first
            // on-road offer is labeled "_1|__|__" and drawn with the thicker line.
            map.drawPois(map.mapContainer, map.prices.onRoadOffers, PoisOnRouteBase.getOrangeColor(), PoisOnRouteBase.getOrangeColor(), 800, "_", "|__|__", null, true);

            map.drawPois(map.mapContainer, map.prices.offRoadOffers, PoisOnRouteBase.getRedColor(), PoisOnRouteBase.getRedColor(), 800, "__|_", "|__", null, false);

            map.drawPois(map.mapContainer, map.prices.otherOffers, PoisOnRouteBase.getGreenColor(), PoisOnRouteBase.getGreenColor(), 800, "__|__|_", "", null, false);

        }

    }
