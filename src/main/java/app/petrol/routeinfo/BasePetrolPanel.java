/*
 * Searches the petrol stations along a route on a background thread and ranks where to fill up.
 * search() first resets the shared result fields and samples the route into tiles. It then queries
 * the stations of those tiles and keeps those that findHits matches within searchRadius and within
 * the forecast distance. Next it asks the server for their best prices for the chosen fuel sort,
 * splits the priced offers into prices and totals, gives each an estimated cost, and queues the
 * best few of each list in pending. calculateNext then routes via one station at a time, setRoute
 * prices the detour, handlePending removes the finished element and continues, and finishSearch
 * picks the cheapest valid offer. The abstract methods let the subclass show each step and the
 * result.
 */
package app.petrol.routeinfo;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteElement;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;

import app.destinations.GeoUtils;
import app.destinations.RouteManager;
import app.poi.core.model.Poi;
import app.poi.model.HttpApi;
import app.poi.model.NamedValue;
import app.poi.model.OfferParser;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.range.CacheLitresSetting;
import app.settings.range.CacheMaxForecastSetting;
import app.settings.range.CentsPerKmSetting;
import app.settings.range.CostsPerTenMinutesSetting;
import app.settings.range.DetourSecMaxSetting;
import app.settings.range.FactorDistancePenaltySetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.MaxForecastMetersSetting;
import app.settings.range.OnRouteDetourMaxSetting;
import app.settings.range.OnRoutePoiRadius;
import app.settings.range.ResultSetSize;
import app.settings.range.SpritSortSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * Finds the petrol stations along a route and the best ones to fill up at. The route is sampled
 * and indexed by map tiles (searchRadius around it), the stations of those tiles are queried like
 * the map's POIs, matched against the route, priced by the server's best offers for the fuel sort,
 * and for the best candidates a route via the station is calculated. The panel subclass shows the
 * result.
 */
public abstract class BasePetrolPanel extends PoisOnRouteBase {

    /**
     * The steps of one search in the order search and finishSearch report them through
     * updateStatus; showRoute drops a new request while one of the three LOADING steps is current,
     * unless restart is asked.
     */
    public enum State {
        NOT_LOADED, LOADING_POIS, LOADING_PRICES, LOADING_ROUTES, READY_FOR_SELECTION, SELECTED
    }

    /**
     * The offers by total cost (offers), on the route by price (routes) and around the route by
     * price (alternatives), with the price figures of the stations around and on the route; a
     * figure is -1 when there is no station.
     */
    public class Totals {
        /**
         * Sorted by minCost twice: first by the estimate from the distance to the route, then in
         * finishSearch after setRoute has replaced that estimate for every routed offer.
         */
        public ArrayList<OfferParser.Offer> offers = new ArrayList<>();
        public ArrayList<OfferParser.Offer> routes = new ArrayList<>();
        public ArrayList<OfferParser.Offer> alternatives = new ArrayList<>();
        /**
         * Filled by setPriceFigures from all priced stations on and off the road together.
         */
        public double minPrice = -1, maxPrice = -1, avgPrice = -1, medianPrice = -1;
        /**
         * Filled by setPriceFigures from the on-road offers alone.
         */
        public double minPriceOnRoute = -1, maxPriceOnRoute = -1, avgPriceOnRoute = -1, medianPriceOnRoute = -1;
    }

    /**
     * The priced stations on the road, off the road (within the search radius) and the others
     * loaded, with the price range of the first two; a bound is -1 when there is no station.
     */
    public class Prices {
        public ArrayList<OfferParser.Offer> onRoadOffers = new ArrayList<>();
        public ArrayList<OfferParser.Offer> offRoadOffers = new ArrayList<>();
        /**
         * Priced stations of the queried tiles that the route match left out, by distance or by
         * the forecast limit; they get no cost and are never routed.
         */
        public ArrayList<OfferParser.Offer> otherOffers = new ArrayList<>();
        /**
         * Set in search by minPrice and maxPrice right after the offers are split.
         */
        public double minPriceOnRoad = -1, maxPriceOnRoad = -1, minPriceOffRoad = -1, maxPriceOffRoad = -1;
    }

    /**
     * An offer whose route via the station is still to be calculated.
     */
    public class PendingElement {
        /**
         * PendingElement does not override equals, so handlePending's remove only finds this very
         * object, not another element for the same offer.
         */
        public final OfferParser.Offer offer;
        public final Activity activity;

        public PendingElement(OfferParser.Offer offer, Activity activity) {
            this.offer = offer;
            this.activity = activity;
        }
    }

    // Route sampling and tiles: a tile at this zoom is 4.9 km wide at the equator.
    private static final int TILE_ZOOM = 13;
    // the whole route in the route's travel time queries
    private static final int WHOLE_ROUTE = 268435455;
    // the category of petrol stations, as OfferParser.Offer.getProduct queries them
    private static final int PETROL_CATEGORY = 167896;

    /**
     * Read by showRoute and getLoadState; volatile so a thread reading it sees the latest write
     * from another thread.
     */
    public volatile State state = State.NOT_LOADED;
    /**
     * search replaces these with new objects rather than clearing them, so a reader still holding
     * the previous object keeps a complete earlier result.
     */
    public Totals totals = new Totals();
    public Prices prices = new Prices();
    /**
     * Filled by collectPois: redHits from the on-route stations with the on-route radius,
     * greenHits from all matched stations with searchRadius.
     */
    public ArrayList<PoiHit> redHits = new ArrayList<>();
    public ArrayList<PoiHit> greenHits = new ArrayList<>();
    /**
     * Routes drawn via chosen stations; addOfferToRoute adds each route once, and search does not
     * clear this list.
     */
    public ArrayList<MapRoute> mapRoutes = new ArrayList<>(3);
    /**
     * Stations matched within OnRoutePoiRadius of the route; every one is also in aroundRoutePois.
     */
    public ArrayList<Poi> atRoutePois = new ArrayList<>();
    /**
     * Stations matched within searchRadius and no further along the route than the forecast limit.
     */
    public ArrayList<Poi> aroundRoutePois = new ArrayList<>();
    /**
     * Offers still to route, in queue order; search, calculateNext and handlePending all read or
     * change it under its own monitor.
     */
    private final ArrayList<PendingElement> pending = new ArrayList<>();
    /**
     * Held by the search thread for the whole of search(), so a second search started by showRoute
     * waits until the first has queued its routes.
     */
    private final Object searchLock = new Object();
    /**
     * Makes litres() use the cached litres setting instead of LitresToFillRouteSetting.
     */
    private final boolean useCachedSettings;
    /**
     * Set by showRoute; when true, finishSearch makes the best offer the route origin instead of
     * showing the sections.
     */
    private boolean navigateWhenReady = false;

    /**
     * The base gets half the search radius, but never less than 250: a radius of 400 gives 250 and
     * 3000 gives 1500, with integer division dropping half a metre on an odd radius.
     */
    public BasePetrolPanel(Route route, int searchRadius, boolean useCachedSettings) {
        super(route, searchRadius, Math.max(250, searchRadius / 2), TILE_ZOOM);
        this.useCachedSettings = useCachedSettings;
    }

    public abstract Activity getActivity();

    public abstract POIbaseMainActivity getMainActivity();

    public abstract void updateDestinationPrice(Activity activity);

    /**
     * Called from finishSearch only when the debugMarkRouteResults flag is set.
     */
    public abstract void fillSections();

    public abstract void clearPetrolRoute(boolean clearSelected);

    public abstract void showSections(POIbaseMainActivity activity);

    public abstract void openMainWithResults(Activity activity);

    /**
     * Called by search at each step with visible true, and by finishSearch with the final state.
     */
    public abstract void updateStatus(State state, boolean visible);

    public abstract void hideChooseDestination(FrameLayout frame);

    public State getLoadState() {
        return state;
    }

    /**
     * Returns the live list, so later additions by addOfferToRoute show up in it.
     */
    public ArrayList<MapRoute> getOverlays() {
        return mapRoutes;
    }

    /**
     * Searches the stations along the route, unless a search is running and no restart is asked.
     * With navigate, the best offer becomes the route origin once the search is done; a search
     * while a station is already chosen only keeps that station's price current.
     */
    public void showRoute(final Activity activity, boolean navigate, boolean restart, final boolean useLastRequestedFuelDistance) {
        // With navigate and an origin already chosen, guidance starts at once and no search runs.
        if (navigate && !restart && RouteOrigin.hasCurrent()) {
            RouteManager.startGuidanceThread(activity);
            return;
        }
        // Without restart, a search still loading is left alone and this request is dropped,
        // including its navigate choice.
        if (!restart && (state == State.LOADING_POIS || state == State.LOADING_PRICES || state == State.LOADING_ROUTES)) {
            return;
        }
        // Stored before the thread starts so finishSearch of the coming search reads this
        // request's choice.
        navigateWhenReady = navigate;
        // The search runs off the calling thread because fetchBestPetrol returns its response
        // directly and the route work follows in the same run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (searchLock) {
                    search(activity, useLastRequestedFuelDistance);
                }
            }
        }).start();
    }

    private void search(Activity activity, boolean useLastRequestedFuelDistance) {
        // Offers queued by an earlier search are dropped; if one of their routes still finishes,
        // handlePending no longer finds its element and stops there.
        synchronized (pending) {
            pending.clear();
        }
        totals = new Totals();
        prices = new Prices();
        redHits = new ArrayList<>();
        greenHits = new ArrayList<>();
        atRoutePois = new ArrayList<>();
        aroundRoutePois = new ArrayList<>();
        // The inherited tile indexes are emptied before indexRoute refills them, otherwise tiles
        // of an earlier route would still match stations.
        visitedTiles.clear();
        tilesWithoutHits.clear();
        tileIndex.clear();
        onRouteTileIndex.clear();

        updateStatus(State.LOADING_POIS, true);
        // For each route element, the metres from the start of the route to where that element
        // begins.
        final HashMap<RouteElement, Integer> distanceAlong = indexRoute();
        // The forecast limit in metres along the route; the cached setting is used when the caller
        // asks for the last requested fuel distance.
        int maxForecast = (useLastRequestedFuelDistance ? CacheMaxForecastSetting.getInstance().value : MaxForecastMetersSetting.getInstance().value).intValue();

        // stations of the indexed tiles, as the map's POIs come: from the server, or from the
        // offline table when offline POIs are on; only those in an indexed tile can be matched
        final ArrayList<Poi> stations = new ArrayList<>();
        // With no indexed tile no query is made and stations stays empty, so every later list is
        // empty and finishSearch ends in NOT_LOADED.
        if (!tileIndex.isEmpty()) {
            ArrayList<String> tiles = new ArrayList<>(tileIndex.keySet());
            // compactKeys rewrites the key list in place before it is joined into one
            // comma-separated tile id.
            GeoUtils.compactKeys(tiles, tileZoom);
            PoiQuery query = new PoiQuery();
            query.categoryId = Integer.toString(PETROL_CATEGORY);
            query.setTileId(TextUtils.join(",", tiles));
            // Up to 5000 stations are asked for in one query.
            query.limit = "5000";
            PoibaseApp.instance.getServerClient().queryPois(query, new PoiServerClient.PoiResultListener() {
                @Override
                public boolean onPoi(Poi poi, Object tag) {
                    if (tileIndex.containsKey(GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, tileZoom))) {
                        stations.add(poi);
                    }
                    return true;
                }

                @Override
                public boolean onPageInfo(int total, int offset, int limit, String timestamp, Object tag) {
                    return true;
                }
            }, null);
        }
        final HashMap<Poi, Integer> hitDistance = new HashMap<>();
        final HashMap<Poi, Integer> hitAlong = new HashMap<>();
        // findHits reports each station it matches with its distance to the route and the route
        // element of the hit; a negative distance is stored as 0.
        findHits(stations, searchRadius, false, false, false, new HitListener() {
            @Override
            public void onHit(Poi hitPoint, int distanceRoute, Date dateOfChange, RouteElement element) {
                hitDistance.put(hitPoint, Math.max(0, distanceRoute));
                Integer along = distanceAlong.get(element);
                // An element missing from distanceAlong counts as 0 metres along, so its stations
                // always pass the forecast check.
                hitAlong.put(hitPoint, along != null ? along : 0);
            }
        });
        int onRouteRadius = OnRoutePoiRadius.getInstance().value.intValue();
        for (Poi poi : stations) {
            Integer distance = hitDistance.get(poi);
            // A station not matched, or one further along than the forecast limit, is left out:
            // with a limit of 150000 a station 180 km along is skipped even if it is beside the
            // road.
            if (distance == null || hitAlong.get(poi) > maxForecast) {
                continue;
            }
            aroundRoutePois.add(poi);
            // The on-route check uses the same distance, so atRoutePois is always a subset of
            // aroundRoutePois.
            if (distance <= onRouteRadius) {
                atRoutePois.add(poi);
            }
        }
        // tiles as "x-y", like visitedTiles
        HashSet<String> hitTiles = new HashSet<>();
        for (Poi poi : aroundRoutePois) {
            Point tile = GeoUtils.latLngToTile(poi.latitude, poi.longitude, tileZoom);
            hitTiles.add(tile.x + "-" + tile.y);
        }
        // A visited tile without any station around the route goes into tilesWithoutHits: visited
        // tiles 10-20 and 11-20 with a station only in 10-20 leave 11-20.
        for (String tile : visitedTiles) {
            if (!hitTiles.contains(tile)) {
                tilesWithoutHits.add(tile);
            }
        }
        // redHits uses the narrower on-route radius and only the stations already within it.
        greenHits = collectPois(aroundRoutePois, searchRadius, false, false, false);
        redHits = collectPois(atRoutePois, onRouteRadius, false, false, false);

        // the best prices of the stations for the chosen fuel sort, asked from the server
        updateStatus(State.LOADING_PRICES, true);
        // Maps each station's price id to the station; stations without an id are left out, and
        // two stations with one id keep the later one.
        HashMap<String, Poi> stationOf = new HashMap<>();
        for (Poi poi : stations) {
            if (mdmId(poi) != null) {
                stationOf.put(mdmId(poi), poi);
            }
        }
        JSONArray offers = null;
        // With no priced id no request is made and offers stays null, which the loop below treats
        // as empty.
        if (!stationOf.isEmpty()) {
            ArrayList<NamedValue> form = new ArrayList<>();
            form.add(new NamedValue("petrolsort", Integer.toString(SpritSortSetting.getInstance().getValue())));
            form.add(new NamedValue("mdmid", TextUtils.join(",", stationOf.keySet())));
            HttpApi.Response response = PoibaseApp.instance.getServerClient().fetchBestPetrol(form);
            // No response, a status other than 200, no body or no offers array all leave offers
            // null, and the search goes on without prices.
            if (response != null && response.code == 200 && response.body != null) {
                offers = response.body.optJSONArray("offers");
            }
        }
        OfferParser parser = new OfferParser();
        for (int i = 0; offers != null && i < offers.length(); i++) {
            OfferParser.Offer offer = parser.parseOffer(offers.optJSONObject(i));
            Poi poi = stationOf.get(offer.mdmId);
            // Offers of stations not in this query and offers with a price of zero or less are
            // skipped.
            if (poi == null || offer.price <= 0) {
                continue;
            }
            offer.product = poi;
            // The split follows the match lists: on the road first, else around the route within
            // the forecast limit, else a queried station that the match left out.
            if (atRoutePois.contains(poi)) {
                prices.onRoadOffers.add(offer);
            } else if (aroundRoutePois.contains(poi)) {
                prices.offRoadOffers.add(offer);
            } else {
                prices.otherOffers.add(offer);
            }
        }
        prices.minPriceOnRoad = minPrice(prices.onRoadOffers);
        prices.maxPriceOnRoad = maxPrice(prices.onRoadOffers);
        prices.minPriceOffRoad = minPrice(prices.offRoadOffers);
        prices.maxPriceOffRoad = maxPrice(prices.offRoadOffers);

        // around holds the on-road offers followed by the off-road ones; routes and alternatives
        // get their own lists so each can be sorted by price.
        ArrayList<OfferParser.Offer> around = new ArrayList<>(prices.onRoadOffers);
        around.addAll(prices.offRoadOffers);
        totals.routes.addAll(prices.onRoadOffers);
        totals.alternatives.addAll(around);
        sortByPrice(totals.routes);
        sortByPrice(totals.alternatives);
        // The all-stations figures come from around, the on-route figures from the on-road offers
        // alone.
        setPriceFigures(around, false);
        setPriceFigures(prices.onRoadOffers, true);

        // estimated cost before routing: the detour is taken as twice the distance to the
        // route, lengthened by the distance penalty factor
        double litres = litres();
        double factor = FactorDistancePenaltySetting.getInstance().value.doubleValue();
        double centsPerKm = CentsPerKmSetting.getInstance().value.intValue();
        for (OfferParser.Offer offer : around) {
            // hitDistance always holds the station here, since every offer in around belongs to a
            // matched station. Example: 800 m from the route with factor 1.5 gives 2 × 0.8 × 1.5 =
            // 2.4 km; a price of 1.5, 40 litres and 30 cents per km give 60 + 0.72 = 60.72.
            double detourKm = 2d * hitDistance.get(offer.product) / 1000d * factor;
            offer.minCost = offer.price * litres + detourKm * centsPerKm / 100d;
        }
        totals.offers.addAll(around);
        sortByCost(totals.offers);

        // The debug overlays exist only for the PetrolRouteInfoPanel subclass and run on the UI
        // thread, each only while its debug flag is set.
        if (activity != null && this instanceof PetrolRouteInfoPanel) {
            PetrolRouteInfoPanel panel = (PetrolRouteInfoPanel) this;
            if (AppSettings.debugShowTiles.isSet())
                activity.runOnUiThread(new HighlightTilesTask(panel));
            if (AppSettings.debugMarkPoiAreas.isSet())
                activity.runOnUiThread(new DrawAreasTask(panel));
            if (AppSettings.debugMarkServerResult.isSet())
                activity.runOnUiThread(new DrawPoisTask(panel));
        }

        // routes via the best candidates of each list, each station once
        updateStatus(State.LOADING_ROUTES, true);
        // At most size offers of each list are routed: with size 3 that is up to 9 routes, fewer
        // when the lists share offers.
        int size = ResultSetSize.getInstance().value.intValue();
        HashSet<OfferParser.Offer> chosen = new HashSet<>();
        synchronized (pending) {
            // The lists hold the same offer objects, so chosen keeps each offer once; the cost
            // list goes first, so its order decides the front of the queue.
            for (ArrayList<OfferParser.Offer> list : new ArrayList[]{totals.offers, totals.routes, totals.alternatives}) {
                for (int i = 0; i < list.size() && i < size; i++) {
                    if (chosen.add(list.get(i))) {
                        pending.add(new PendingElement(list.get(i), activity));
                    }
                }
            }
        }
        // Starts the chain of route calculations; each finished route continues it through
        // handlePending, and an empty queue ends in finishSearch.
        calculateNext();
    }

    /**
     * Samples the route every gridStep metres, indexes the tiles around each sample and returns
     * the distance from the start of the route to each element.
     */
    private HashMap<RouteElement, Integer> indexRoute() {
        HashMap<RouteElement, Integer> distanceAlong = new HashMap<>();
        RouteTileIndexer indexer = new RouteTileIndexer(this);
        routePoints = new ArrayList<>();
        // sinceSample starts at gridStep so the first point of the route is sampled even before
        // the previous == null case is checked.
        double along = 0, sinceSample = gridStep;
        for (RouteElement element : routeElements) {
            // Recorded before the element's own points are walked, so it is the distance to the
            // element's start.
            distanceAlong.put(element, (int) along);
            List<GeoCoordinate> geometry = element.getGeometry();
            // The start time of the element's road, when it has one, goes to the indexer with
            // every sample of that element.
            Date start = element.getRoadElement() != null ? element.getRoadElement().getStartTime() : null;
            GeoCoordinate previous = null;
            for (GeoCoordinate point : geometry) {
                if (previous != null) {
                    // Steps add up along the points, and a sample is taken at the first point past
                    // gridStep: with a 1000 m grid and points every 400 m, samples fall at 0,
                    // 1200, 2400 metres.
                    double step = previous.distanceTo(point);
                    along += step;
                    sinceSample += step;
                }
                // The first point of every element is sampled too, whatever the distance since the
                // last sample, so every element gets at least one tile.
                if (sinceSample >= gridStep || previous == null) {
                    sinceSample = 0;
                    Poi sample = new Poi();
                    sample.latitude = point.getLatitude();
                    sample.longitude = point.getLongitude();
                    routePoints.add(sample);
                    // Each sample feeds the indexer with distance 0, since the point lies on the
                    // route itself.
                    indexer.onHit(sample, 0, start, element);
                    String quadKey = GeoUtils.latLngToQuadKey(point.getLatitude(), point.getLongitude(), tileZoom);
                    // onRouteTileIndex lists, per tile of a sample, one entry per sample, so an
                    // element with several samples in one tile appears there several times.
                    ArrayList<ElementDirection> onRoute = onRouteTileIndex.get(quadKey);
                    if (onRoute == null) {
                        onRoute = new ArrayList<>();
                        onRouteTileIndex.put(quadKey, onRoute);
                    }
                    onRoute.add(new ElementDirection(element));
                }
                previous = point;
            }
        }
        return distanceAlong;
    }

    /**
     * Calculates the route via the station of the next pending offer; when none is left, the
     * search is done.
     */
    private void calculateNext() {
        // The head is read but not removed; handlePending removes it once its route is done, so
        // the queue still holds the offer being routed.
        final PendingElement next;
        synchronized (pending) {
            next = pending.isEmpty() ? null : pending.get(0);
        }
        if (next == null) {
            finishSearch();
            return;
        }
        // The plan via the station keeps only the first and last waypoint of the route and reuses
        // its route options.
        List<RouteWaypoint> waypoints = route.getRouteWaypoints();
        RoutePlan plan = new RoutePlan();
        plan.setRouteOptions(route.getRoutePlan().getRouteOptions());
        plan.addWaypoint(waypoints.get(0));
        plan.addWaypoint(new RouteWaypoint(next.offer.product.getCoordinate()));
        plan.addWaypoint(waypoints.get(waypoints.size() - 1));
        // A new router with a new DynamicPenalty; the result arrives in the listener, which may
        // run after calculateNext has returned.
        RouteManager.createRouter(new DynamicPenalty(), false, 0).calculateRoute(plan,
                new Router.Listener<List<RouteResult>, RoutingError>() {
                    @Override
                    public void onProgress(int i) {
                    }

                    @Override
                    public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                        // A failed or empty result marks the offer not valid, so findOffer passes
                        // it over; either way the queue moves on.
                        if (error == RoutingError.NONE && results != null && results.size() > 0 && results.get(0).getRoute() != null) {
                            setRoute(next.offer, results.get(0).getRoute());
                        } else {
                            next.offer.valid = false;
                        }
                        handlePending(next);
                    }
                });
    }

    /**
     * Takes a calculated route via the offer's station: the time to the station, the detour in
     * seconds and the total cost of fuel and detour. An offer over the allowed detour is not
     * valid.
     */
    private void setRoute(OfferParser.Offer offer, Route viaStation) {
        // Wrapped as a MapRoute so addOfferToRoute can colour and draw it.
        offer.route = new MapRoute(viaStation);
        // legIndex holds the seconds to reach the station: the travel time of the first leg
        // without traffic.
        offer.legIndex = viaStation.getTtaExcludingTraffic(0).getDuration();
        // routeIndex holds the extra seconds of the whole trip via the station: 3900 s via the
        // station against 3600 s direct gives 300; it can be negative.
        offer.routeIndex = viaStation.getTtaExcludingTraffic(WHOLE_ROUTE).getDuration() - route.getTtaExcludingTraffic(WHOLE_ROUTE).getDuration();
        // A route via the station that is shorter than the route counts as no detour.
        double detourKm = Math.max(0, viaStation.getLength() - route.getLength()) / 1000d;
        // Example: price 1.5, 40 litres, 3 km extra at 30 cents per km and 300 s extra at 2 per
        // ten minutes give 60 + 0.9 + 1.0 = 61.9; a negative detour time adds nothing.
        offer.minCost = offer.price * litres()
                + detourKm * CentsPerKmSetting.getInstance().value.intValue() / 100d
                + Math.max(0, offer.routeIndex) / 600d * CostsPerTenMinutesSetting.getInstance().value.intValue();
        offer.costWithDistance = offer.minCost;
        // A station on the road has OnRouteDetourMax as its limit, any other station DetourSecMax;
        // routeIndex equal to the limit is still valid.
        int maxDetour = atRoutePois.contains(offer.product) ? OnRouteDetourMaxSetting.getInstance().value.intValue()
                : DetourSecMaxSetting.getInstance().value.intValue();
        offer.valid = offer.routeIndex <= maxDetour;
    }

    /**
     * The route of a pending offer is done (or failed); the next one follows.
     */
    public void handlePending(PendingElement element) {
        synchronized (pending) {
            // An element already gone, for instance cleared by a new search, ends the chain here,
            // so a late route cannot call finishSearch.
            if (!pending.remove(element)) {
                return;
            }
            // calculateNext runs with the pending monitor held and takes it again, which Java
            // allows for the same thread.
            calculateNext();
        }
    }

    private void finishSearch() {
        // Sorted again because setRoute replaced the estimate of each routed offer with its cost
        // via the station; unrouted offers keep their estimate.
        sortByCost(totals.offers);
        final Activity activity = getActivity();
        // The cheapest valid offer that has a route; offers never routed are passed over.
        final OfferParser.Offer best = findOffer(totals.offers, false);
        if (best == null) {
            updateStatus(State.NOT_LOADED, true);
            return;
        }
        updateStatus(State.READY_FOR_SELECTION, false);
        if (AppSettings.debugMarkRouteResults.isSet()) {
            fillSections();
        }
        // With navigate and an activity, the best offer becomes the route origin together with the
        // price range of all stations, and its route is handed on as the calculated route.
        if (navigateWhenReady && activity != null) {
            RouteOrigin.current = new RouteOrigin(best, totals.minPrice, totals.maxPrice);
            updateStatus(State.SELECTED, false);
            RouteManager.onRouteCalculated(activity, best.route.getRoute(), null, RouteManager.RecalcMode.NO);
            return;
        }
        // Otherwise the sections are shown on the main activity's UI thread, or the main screen is
        // opened with the results when there is no main activity.
        final POIbaseMainActivity main = getMainActivity();
        if (main != null) {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSections(main);
                    main.addRouteIfAvailable();
                }
            });
        } else if (activity != null) {
            openMainWithResults(activity);
        }
    }

    /**
     * The first valid offer that has a route; with withoutRoute, also one still without route.
     */
    public OfferParser.Offer findOffer(ArrayList<OfferParser.Offer> offers, boolean withoutRoute) {
        // The first match in list order wins, so callers pass a sorted list.
        for (OfferParser.Offer offer : offers) {
            if (offer.valid && (offer.route != null || withoutRoute)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Draws the offer's route in the section colour; the main screen shows the overlays.
     */
    public void addOfferToRoute(OfferParser.Offer offer, int color) {
        if (offer == null || offer.route == null) {
            return;
        }
        offer.route.setColor(color);
        // Each route is added once; a second call only changes its colour.
        if (!mapRoutes.contains(offer.route)) {
            mapRoutes.add(offer.route);
        }
    }

    /**
     * Hides the three result sections; does nothing when there is no main activity or no petrol
     * info frame.
     */
    public void clearSections() {
        POIbaseMainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_petrolinfo);
        if (frame == null) {
            return;
        }
        for (int id : new int[]{R.id.section_petrol_optimum, R.id.section_petrol_cheapest, R.id.section_petrol_onroute}) {
            LinearLayout section = (LinearLayout) frame.findViewById(id);
            if (section != null) {
                section.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While driving with a route, an open destination chooser is closed.
     */
    public void hideChooseDestination(final Activity activity, GeoCoordinate coord, RoadElement element, RouteManager.RoutePoint currentPoint) {
        if (activity == null || coord == null) {
            return;
        }
        // The frame lookup runs on the UI thread; the subclass hides the chooser only while the
        // frame is visible.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_petrolinfo);
                if (frame != null && frame.getVisibility() == View.VISIBLE) {
                    hideChooseDestination(frame);
                }
            }
        });
    }

    /**
     * The station's id in the price offers: a server POI has it in its external id after "mdm-",
     * the offline table keeps it as the name (OfferParser.Offer.getProduct looks it up there).
     */
    private static String mdmId(Poi station) {
        // Example: externalId "mdm-1234" gives "1234"; otherwise the name is used, and search
        // skips a station whose name is null.
        return station.externalId != null && station.externalId.startsWith("mdm-") ? station.externalId.substring(4) : station.name;
    }

    /**
     * The setting is read as an int and widened, so litres are whole numbers.
     */
    private double litres() {
        return (useCachedSettings ? CacheLitresSetting.getInstance() : LitresToFillRouteSetting.getInstance()).value.intValue();
    }

    private void setPriceFigures(ArrayList<OfferParser.Offer> offers, boolean onRoute) {
        // On an empty list all four figures stay -1.
        double min = minPrice(offers), max = maxPrice(offers), avg = -1, median = -1;
        if (!offers.isEmpty()) {
            ArrayList<Double> sorted = new ArrayList<>(offers.size());
            double sum = 0;
            for (OfferParser.Offer offer : offers) {
                sorted.add(offer.price);
                sum += offer.price;
            }
            Collections.sort(sorted);
            avg = sum / offers.size();
            int mid = sorted.size() / 2;
            // Example: prices 1.5, 1.6, 1.8, 1.9 give mid 2 and a median of (1.6 + 1.8) / 2 = 1.7;
            // prices 1.5, 1.6, 1.8 give 1.6.
            median = sorted.size() % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2d;
        }
        if (onRoute) {
            totals.minPriceOnRoute = min;
            totals.maxPriceOnRoute = max;
            totals.avgPriceOnRoute = avg;
            totals.medianPriceOnRoute = median;
        } else {
            totals.minPrice = min;
            totals.maxPrice = max;
            totals.avgPrice = avg;
            totals.medianPrice = median;
        }
    }

    private static double minPrice(ArrayList<OfferParser.Offer> offers) {
        double min = -1;
        for (OfferParser.Offer offer : offers) {
            // -1 marks that no price has been seen yet; the offers passed in all have prices above
            // zero, so -1 never stands for a real price.
            if (min == -1 || offer.price < min) {
                min = offer.price;
            }
        }
        return min;
    }

    private static double maxPrice(ArrayList<OfferParser.Offer> offers) {
        double max = -1;
        for (OfferParser.Offer offer : offers) {
            // Any positive price exceeds the starting -1, so an empty list returns -1.
            if (offer.price > max) {
                max = offer.price;
            }
        }
        return max;
    }

    private static void sortByPrice(ArrayList<OfferParser.Offer> offers) {
        // Collections.sort is stable, so offers of equal price keep their earlier order.
        Collections.sort(offers, new Comparator<OfferParser.Offer>() {
            @Override
            public int compare(OfferParser.Offer a, OfferParser.Offer b) {
                return Double.compare(a.price, b.price);
            }
        });
    }

    private static void sortByCost(ArrayList<OfferParser.Offer> offers) {
        Collections.sort(offers, new Comparator<OfferParser.Offer>() {
            @Override
            public int compare(OfferParser.Offer a, OfferParser.Offer b) {
                // minCost is the distance estimate until setRoute replaces it with the cost via
                // the station.
                return Double.compare(a.minCost, b.minCost);
            }
        });
    }
}
