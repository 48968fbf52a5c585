/*
 * Matches points of interest against a route through map tiles. Route elements sit in lists keyed
 * by quad key: tileIndex is filled through the indexing listener, and onRouteTileIndex can be
 * chosen instead by a flag. findHits looks up each POI's tile, picks the nearest indexed element,
 * filters by travel direction and distance, and reports at most one hit per POI, with a ranking
 * value, to a HitListener; collectPois gathers these hits into a list. The index must be filled
 * before findHits runs, and routePoints must be set whenever highway checks can occur. The draw
 * methods render tiles, hit circles and offer markers onto a map container.
 */
package app.petrol.routeinfo;

import android.graphics.Color;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.MapCircle;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapLabeledMarker;
import com.here.android.mpa.mapping.MapPolygon;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteElement;

import app.destinations.GeoUtils;
import app.poi.model.OfferParser;
import app.poi.core.model.Poi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * class to find offers which are located near the route. The route elements are indexed by map tiles,
 * so each offer is matched against the route elements of its tile.
 */
public abstract class PoisOnRouteBase {

    /**
     * One match: the POI, its ranking value (distance in meters to the route, minus 50 when the
     * POI lies ahead) and the start time of the matched road element.
     */
    public class PoiHit {
        public Poi hitPoint;
        public int order;
        public Date startTime;
    }

    /**
     * Rejects a null route and caches its element list. searchRadius sets the box the indexer
     * builds around each hit, tileZoom sets every quad key, and all four collections start empty.
     */
    public PoisOnRouteBase(Route route, int searchRadius, int gridStep, int tileZoom) {
        if (route == null) {
            throw new IllegalArgumentException("Route has to be set in PoisOnRouteAbstract!");
        }
        this.route = route;
        this.routeElements = route.getRouteElements().getElements();
        this.searchRadius = searchRadius;
        this.gridStep = gridStep;
        this.tileZoom = tileZoom;
        this.visitedTiles = new HashSet<>();
        this.tilesWithoutHits = new HashSet<>();
        this.onRouteTileIndex = new HashMap<>();
        this.tileIndex = new HashMap<>();
    }

    public MapContainer container = null;
    public List<RouteElement> routeElements;
    public Route route;
    /**
     * Route sample points scanned for the point nearest a POI in the highway check of findHits.
     * The constructor does not set them.
     */
    public ArrayList<Poi> routePoints;
    public int searchRadius, gridStep, tileZoom;

    public HashSet<String> visitedTiles; // for debugging and drawing the tiles on the map
    public HashSet<String> tilesWithoutHits; // for debugging
    /**
     * Keys are quad keys at tileZoom. The indexer adds a new ElementDirection for each reported
     * hit, so one element can occur several times in a tile's list.
     */
    public HashMap<String, ArrayList<ElementDirection>> onRouteTileIndex; // indexer for hit searching
    public HashMap<String, ArrayList<ElementDirection>> tileIndex; // indexer for hit searching


    public static int getRedColor() {return Color.parseColor("#cc0000");}
    public static int getOrangeColor() {return Color.parseColor("#ff8800");}
    public static int getGreenColor() {return Color.parseColor("#669900");}


    /**
     * Wraps a route element and caches its origin (the first geometry node) and its heading
     * (rounded degrees from the first to the second node). A heading of -1 means it is not yet
     * computed or cannot be computed.
     */
    public class ElementDirection {
        public RouteElement element = null;
        public GeoCoordinate origin = null;
        public int heading = -1;


        public ElementDirection(RouteElement element) {
            this.element = element;
        }

        /**
         * Returns the cached heading when one is set. For a geometry with a single node it returns
         * -1 without caching, so each call tries again, and that -1 then enters the direction
         * comparison in findHits as a heading. A null element throws.
         */
        public int getHeading2() {

            if (heading != -1) return heading;
            if (element == null) {
                throw new NullPointerException("no route element set when requesting Direction.");
            }
            List<GeoCoordinate> geoList = element.getGeometry();
            GeoCoordinate destination;
            if (heading == -1 && geoList.size() > 1) {
                destination = geoList.get(1);
                heading = (int) Math.round(getOrigin().getHeading(destination));
                return heading; // heading from the first to the second node
            }
            else {
                return -1;
            }
        }

        /**
         * Caches the first geometry node on first use; a null element throws, and an empty
         * geometry makes get(0) throw.
         */
        public GeoCoordinate getOrigin() {
            if (origin != null) return origin;
            if (element == null) {
                throw new NullPointerException("no route element set when requesting TileIdOrigin.");
            }
            origin = element.getGeometry().get(0); // first node
            return origin;
        }
    }

    /**
     * Called once for each POI that findHits matches. The second argument carries the ranking
     * value rather than the raw distance, and the third is the start time of the road element.
     */
    public interface HitListener {
        void onHit(Poi hitPoint, int distanceRoute, Date dateOfChange, RouteElement element);
    }



    /**
     * Matches the given POIs against the indexed route elements and returns the hits.
     */
    public ArrayList<PoiHit> collectPois(ArrayList<Poi> poiList, int maxHitDist, boolean alignWayHeading, boolean offsetAheadOfRoute, boolean useOnRouteIndex) {

        // The capacity is the POI count, which is the largest possible result, since findHits
        // reports each POI at most once.
        final ArrayList<PoiHit> hits = new ArrayList<>(poiList.size());

        if (poiList.size() > 0) {
            route.getRouteElements().getGeometry();

            // The listener appends hits in the order of the input POI list.
            findHits(poiList, maxHitDist, alignWayHeading, offsetAheadOfRoute, useOnRouteIndex, new HitListener() {
                @Override
                public void onHit(Poi hitPoint, int order, Date startTime, RouteElement element) {
                    PoiHit hit = new PoiHit();
                    hit.hitPoint = hitPoint;
                    hit.order = order;
                    hit.startTime = startTime;

                    hits.add(hit);
                }
            });
        }

        return hits;
    }


    /*
     Reports the POIs matching the route to the given listener.
     */
    public final void findHits(ArrayList poiList, int maxHitDist, boolean alignWayHeading, boolean offsetAheadOfRoute, boolean useOnRouteIndex, HitListener hitListener) {

        int distance, order;
        boolean geoCondition;

        // check all given POIs against the route model
        for (Object pOf : poiList) {
            // Entries are cast to Poi, so any other element type throws ClassCastException.
            Poi hitPoint = (Poi) pOf;
            GeoCoordinate poiCoord = new GeoCoordinate(hitPoint.latitude, hitPoint.longitude);

            // route elements indexed for the tile of the POI
            ArrayList<ElementDirection> elements;
            // The flag picks which index is searched; both are keyed by the quad key of the POI
            // position at tileZoom.
            if (useOnRouteIndex) {
                // A POI whose tile has no entry in the index is skipped.
                elements = onRouteTileIndex.get(GeoUtils.latLngToQuadKey(hitPoint.latitude, hitPoint.longitude, tileZoom));
            }
            else {
                elements = tileIndex.get(GeoUtils.latLngToQuadKey(hitPoint.latitude, hitPoint.longitude, tileZoom));
            }
            if (elements == null) {
                continue;
            }

            ElementDirection elementDir = null;
            // A single candidate is used directly. Otherwise the loop keeps the element whose
            // first node is closest to the POI, and on equal distances the earlier entry wins
            // because the test is strict.
            if (elements.size() == 1) {
                elementDir = elements.get(0);
            }
            else {
                // take the element whose origin is closest to the POI
                double dist, minDist = Double.MAX_VALUE;
                for (ElementDirection elementFound : elements) {
                    dist = elementFound.getOrigin().distanceTo(hitPoint.getCoordinate());
                    if (dist < minDist) {
                        elementDir = elementFound;
                        minDist = dist;
                    }
                }
            }

            // The match flag starts true, so a POI without directions passes this step unless
            // offsetAheadOfRoute asks for the ahead test. isAheadOf stays null unless computed
            // here, which lets the ranking step reuse it.
            boolean matchIfDirectionMatch = true;
            Boolean isAheadOf = null;
            if (!hitPoint.hasNoDirections() || offsetAheadOfRoute) {
                // POIs with directions match if one of them is within 60 degrees of the element heading
                if (!hitPoint.hasNoDirections()) {
                    int heading;
                    double diff;
                    for (Integer dir : hitPoint.directions) {
                        heading = dir;
                        // The absolute difference is folded into 0..180. For example, element
                        // heading 350 and direction 10 give 340, folded to 20, which is under 60
                        // and matches. When no direction matches, the last one checked leaves the
                        // flag false.
                        diff = Math.abs(elementDir.getHeading2() - heading);
                        if (diff > 180) {
                            diff = (360 - diff);
                        }
                        if (diff < 60) {
                            matchIfDirectionMatch = true;
                            break;
                        } else {
                            matchIfDirectionMatch = false;
                        }
                    }
                }
                // otherwise the POI has to lie ahead of the element origin
                else if (offsetAheadOfRoute) {
                    // The POI is kept only when it lies ahead of the element origin, judged along
                    // the element heading.
                    isAheadOf = GeoUtils.isAheadOf(elementDir.getOrigin(), elementDir.getHeading2(), hitPoint.getCoordinate());
                    matchIfDirectionMatch = isAheadOf;
                }
            }

            if (matchIfDirectionMatch) {

                // A null road element skips the highway check entirely.
                RoadElement roadElement = elementDir.element.getRoadElement();

                // highway check
                distance = Integer.MAX_VALUE;

                geoCondition = true;
                // The highway check runs only when alignWayHeading is set and the road carries the
                // HIGHWAY attribute. It scans every route point for the one nearest the POI and
                // requires that distance to be within maxHitDist; for example, 420 m with a
                // maxHitDist of 500 passes.
                if (roadElement != null  && alignWayHeading && roadElement.getAttributes().contains(RoadElement.Attribute.HIGHWAY)) {

                    int dist;
                    // on highways the distance to the nearest route point has to be within range
                    GeoCoordinate nearest = elementDir.getOrigin();
                    distance = Integer.MAX_VALUE;
                    for (Poi p : routePoints) {
                        dist = (int) Math.round(p.getCoordinate().distanceTo(poiCoord));
                        if (dist < distance) {
                            nearest = p.getCoordinate();
                            distance = dist;
                        }
                    }

                    if (distance < Integer.MAX_VALUE) {
                        RoadElement.getRoadElement(nearest, "GER");
                    }
                    // With an empty routePoints list the distance stays Integer.MAX_VALUE, and the
                    // POI is rejected.
                    geoCondition = distance <= maxHitDist;
                }


                if (geoCondition) {
                    if (geoCondition) {
                        // distance to the matched element, or to its predecessor if that one is closer
                        distance = (int) Math.round(new GeoPolyline(elementDir.element.getGeometry()).getNearest(poiCoord).distanceTo(poiCoord));
                        // The predecessor is found by a linear indexOf over the route's elements.
                        // Index 0, or -1 when the element is not found, means no predecessor is
                        // checked.
                        List<RouteElement> elements1 = route.getRouteElements().getElements();
                        int currentIndex = elements1.indexOf(elementDir.element);

                        if (currentIndex > 0) {
                            RouteElement previous = elements1.get(currentIndex - 1);
                            double previousDistance = new GeoPolyline(previous.getGeometry()).getNearest(poiCoord).distanceTo(poiCoord);
                            if (previousDistance < distance) {
                                distance = (int) Math.round(previousDistance);
                            }
                        }

                        // This test follows any highway test, so on highways the POI must be near
                        // both the nearest route point and the element or its predecessor.
                        geoCondition = (distance <= maxHitDist);
                    }

                    if (geoCondition) {
                        // The ahead test is computed here only if the direction step has not
                        // already set it.
                        if (isAheadOf == null) {
                            isAheadOf = GeoUtils.isAheadOf(elementDir.getOrigin(), elementDir.getHeading2(), hitPoint.getCoordinate());
                        }

                        // POIs that lie ahead of the route get a bonus of 50m
                        order = isAheadOf ? distance - 50 : distance;

                        // Example: a POI 120 m from the route gets order 70 when it lies ahead and
                        // 120 when it does not, so POIs ahead get the lower value.
                        hitListener.onHit(hitPoint, order, elementDir.element.getRoadElement().getStartTime(), elementDir.element);
                    }
                }
            }
        } // for loop POIs
    } // method findHits

    /* geo handling methods ---------------------------------------------- */


    public void drawTiles(MapContainer map, HashSet<String> tiles, int lineColor, int polygonColor) {
        // Each tile string must be "x-y" as the indexer writes it; any other format throws while
        // parsing. The opposite corner lies 256 pixel units further, so the two lookups give
        // diagonal corners of the tile at tileZoom.
        for (String tileStr : tiles) {
            String[] tileStrParts = tileStr.split("-");
            Point tileId = GeoUtils.tileToPixel(Integer.parseInt(tileStrParts[0]), Integer.parseInt(tileStrParts[1]));

            LatLng tileBounds1 = GeoUtils.tileToLatLng(tileId.x, tileId.y, tileZoom);
            LatLng tileBounds2 = GeoUtils.tileToLatLng(tileId.x + 256, tileId.y + 256, tileZoom);
            // The two mixed corners pair each latitude with the other corner's longitude, so the
            // four points go around the rectangle in order.
            GeoCoordinate x1 = new GeoCoordinate(tileBounds1.latitude, tileBounds2.longitude);
            GeoCoordinate x2 = new GeoCoordinate(tileBounds2.latitude, tileBounds1.longitude);
            GeoPolygon polygon = new GeoPolygon();
            polygon.add(GeoUtils.latLngToGeoCoordinate(tileBounds1));
            polygon.add(x1);
            polygon.add(GeoUtils.latLngToGeoCoordinate(tileBounds2));
            polygon.add(x2);
            MapPolygon mapPolygon = new MapPolygon(polygon);
            mapPolygon.setFillColor(polygonColor);
            mapPolygon.setLineColor(lineColor);
            map.addMapObject(mapPolygon);
        }
    }

    /**
     * Each hit gets a circle of radius 400. The outline uses color, and the fill takes the RGB of
     * the last parameter at alpha 40 of 255.
     */
    public void drawCircles(MapContainer map, ArrayList<PoiHit> candidates, int color, int red) {

        for (PoiHit hit : candidates) {
            Poi poi = hit.hitPoint;
            MapCircle gasStationCircle = new MapCircle(400, new GeoCoordinate(poi.latitude, poi.longitude));
            gasStationCircle.setFillColor(Color.argb(40, Color.red(red), Color.green(red), Color.blue(red)));
            gasStationCircle.setLineColor(color);
            gasStationCircle.setLineWidth(4);
            gasStationCircle.setZIndex(0);
            map.addMapObject(gasStationCircle);
        }
    }

    /**
     * Draws one outline per offer, either a circle of the given radius or, when drawAreas is set,
     * a square box around the offer, each with a fully transparent fill, and adds a labeled
     * marker. The first offer gets line width 10 and the rest get 4, so the head of the list
     * stands out. A null list draws nothing.
     */
    public void drawPois(MapContainer map, ArrayList<OfferParser.Offer> offers, int color, int red, int radius, String labelPrefix, String labelPostfix, String label, boolean drawAreas) {
        int i=0;

        if (offers == null) {
            return;
        }

        MapCircle gasStationArea;
        MapPolygon polygon;
        for (OfferParser.Offer offer : offers) {

            GeoCoordinate offerLocation = offer.getCoordinate();

            // circle
            if (!drawAreas) {
                gasStationArea = new MapCircle(radius, offerLocation);
                gasStationArea.setFillColor(Color.argb(0, Color.red(red), Color.green(red), Color.blue(red)));
                gasStationArea.setLineColor(color);
                if (i != 0) {
                    gasStationArea.setLineWidth(4);
                } else {
                    gasStationArea.setLineWidth(10);
                }
                gasStationArea.setZIndex(0);
                map.addMapObject(gasStationArea);
            }
            else { // square
                // The box corners are listed with the first corner repeated at the end, which
                // closes the outline.
                GeoUtils.Bounds areaBox = GeoUtils.boundingBoxAround(radius, offer.getCoordinate().getLatitude(), offer.getCoordinate().getLongitude());

                List<GeoCoordinate> boxCorners = new ArrayList<>();
                boxCorners.add(new GeoCoordinate(areaBox.minLat, areaBox.minLon));
                boxCorners.add(new GeoCoordinate(areaBox.minLat, areaBox.maxLon));
                boxCorners.add(new GeoCoordinate(areaBox.maxLat, areaBox.maxLon));
                boxCorners.add(new GeoCoordinate(areaBox.maxLat, areaBox.minLon));
                boxCorners.add(new GeoCoordinate(areaBox.minLat, areaBox.minLon));
                GeoPolygon square = new GeoPolygon(boxCorners);
                polygon = new MapPolygon(square);
                polygon.setFillColor(Color.argb(0, Color.red(red), Color.green(red), Color.blue(red)));
                polygon.setLineColor(color);
                if (i != 0) {
                    polygon.setLineWidth(4);
                } else {
                    polygon.setLineWidth(10);
                }
                polygon.setZIndex(0);
                map.addMapObject(polygon);
            }

            // label
            MapLabeledMarker redLabel = new MapLabeledMarker(offerLocation);
            // A fixed label repeats on every marker. With null, markers are numbered from 1; for
            // example, the third offer with prefix "_" and postfix "|__" is labeled "_3|__".
            if (label != null) {
                redLabel.setLabelText("GER", labelPrefix + label + labelPostfix);
            }
            else {
                redLabel.setLabelText("GER", labelPrefix + Integer.toString(i + 1) + labelPostfix);
            }
            redLabel.setFontScalingFactor(4);
            map.addMapObject(redLabel);


            // debug
            String costs = "_DR_ " + i + " costs: " + offer.costWithDistance + " / " + offer.minCost;
            if (offer.route != null) {
                costs = "_DR_ " + i + " add. time (m): " + String.format("%.2f", ((double) offer.routeIndex / 60));
            }
            costs = "_DR_ " + i + " price: " + offer.price;
            costs = "_DR_ " + i + " mdm: " + offer.mdmId;

            // i counts the offers drawn so far and drives both the line width and the label
            // number.
            i++;
        }
    }
}
