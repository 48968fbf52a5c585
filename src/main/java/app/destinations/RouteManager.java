/*
 * Keeps one current route as shared static state and runs everything built around it. It turns the
 * app settings into routing options and starts a calculation, either on a core router or, for
 * pedestrian transit, on an urban-mobility router. onRouteCalculated is where every result ends
 * up: it wraps the route in a MapRoute, rebuilds the maneuver list and the road index, and redraws
 * the route on the activity in front. findRoutePoint and getRouteProgress use that index to place
 * a GPS fix on the route, and updateRouteInfo turns the same state into the distance and time
 * panel. searchNearby merges an online place search with a phonetic index of offline categories
 * and shows either one marker or a choice list. Router callbacks write the static fields, and only
 * assignments to maneuvers happen under lock.
 */
package app.destinations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.TransitType;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteElement;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.Signpost;
import com.here.android.mpa.routing.UMCalculateResult;
import com.here.android.mpa.routing.UMRoute;
import com.here.android.mpa.routing.UMRouter;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.Request;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;
import com.here.android.mpa.urbanmobility.Fare;
import com.here.android.mpa.urbanmobility.RouteSection;
import com.here.android.mpa.urbanmobility.TransportType;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.SearchResultActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import app.camping.CampingFilters;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.MapController;
import app.petrol.routeinfo.PetrolPriceTask;
import app.petrol.routeinfo.PetrolRouteInfoPanel;
import app.petrol.routeinfo.PoisOnRouteBase;
import app.petrol.routeinfo.RouteOrigin;
import app.poi.model.CategoryGroup;
import app.poi.model.OfferParser;
import app.poi.model.OfflinePois;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.typed.DialogSetting;
import app.settings2.Setting;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.CacheDetourSecMaxSetting;
import app.settings.range.CacheLitresSetting;
import app.settings.range.CacheMaxForecastSetting;
import app.settings.range.DetourSecMaxSetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.MaxForecastMetersSetting;
import app.settings.range.RadiusPoisSetting;
import app.settings.range.RouteRadius;
import app.settings.range.SpritSortSetting;
import app.settings.ui.SettingsSliderDialog;
import app.marker.MarkerImageHolder;
import app.util.DebugLog;
import poi.cache.CacheManager;
import poi.cache.IconCache;
import poi.filter.CategoryFilter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every field and method of the class itself is static, so the whole app shares a single route
 * state through it.
 */
public class RouteManager {


    /**
     * Shared router. calculateRoute drops a new request while this router reports that it is busy.
     */
    public static CoreRouter coreRouter;
    /**
     * Stores the router in the shared field and returns that same instance, so a caller can assign
     * it and use it in one expression.
     */
    public static CoreRouter setCoreRouter( CoreRouter coreRouter2) {
        coreRouter = coreRouter2;
        return coreRouter;
    }

    public static androidx.appcompat.app.AlertDialog mapHost;
    /**
     * The route being shown, or null. hasRoute also requires routeElements before it counts a
     * route as usable.
     */
    public static MapRoute currentRoute;
    /**
     * Element list of currentRoute, set together with it in onRouteCalculated. Every index in
     * roadIndex, RoutePoint and RoadInfo points into this list.
     */
    public static List<RouteElement> routeElements;
    /**
     * Number of automatic reroutes started by showAudioOutput. Once it reaches 8, that method
     * starts no more.
     */
    public static int rerouteCount;
    /**
     * Monitor taken around every assignment of maneuvers in this class.
     */
    public static Object lock = new Object();
    /**
     * Maneuvers of the current route. getRouteProgress binary-searches them by distance. Each new
     * route replaces the whole object.
     */
    public static ManeuverSorter maneuvers;
    /**
     * Maps a road element identifier string to that element's index and cumulative route length.
     * buildRoadIndex rebuilds it for each new route.
     */
    public static HashMap<String, RoadInfo> roadIndex;
    /**
     * Panel that plans fuel stops along the route. It may be null and most callers check for that;
     * startNavigation does not.
     */
    public static PetrolRouteInfoPanel navigator;

    /**
     * Forgets the route, its elements and its maneuvers, and passes true to the panel's
     * clearPetrolRoute. The MapRoute is not taken off any map here. Text-to-speech is shut down
     * unless AppSettings.secondaryFlag134217728 is set.
     */
    public static void reset() {
        RouteManager.currentRoute = null;
        RouteManager.routeElements = null;
        RouteManager.setGuidancePaused(true);

        synchronized (lock) {
            RouteManager.maneuvers = null;
        }
        if( !AppSettings.secondaryFlag134217728.get() )
        {
            TtsPlayer.shutdownTts();
        }
    }

    public static MapRoute getCurrentRoute() {
        return currentRoute;
    }

    /**
     * A route counts only when the MapRoute, its Route and the element list all exist. An
     * exception thrown by the route accessors is printed and reported as no route.
     */
    public static boolean hasRoute() {
        boolean result = false;
        try {
            if (currentRoute != null && currentRoute.getRoute() != null && routeElements != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the maneuver at position num, or null when num is past the last maneuver.
     * currentRoute must not be null.
     */
    public static Maneuver getManeuver(int num) {
        Maneuver maneuver1 = null;
        if (num < RouteManager.currentRoute.getRoute().getManeuvers().size()) {
            maneuver1 = RouteManager.currentRoute.getRoute().getManeuvers().get(num);
        }
        return maneuver1;
    }

    /**
     * Hands the activity to the panel's showResultOrStatus. Without a panel nothing happens.
     */
    public static void detachFromActivity(Activity activity) {

        if (navigator != null) {
            navigator.showResultOrStatus(activity);
        }
    }

    /**
     * Builds a new router for each calculation. With offline access and trafficCalc above 0, the
     * penalty is always applied: 1 selects AVOID_LONG_TERM_CLOSURES, 2 selects OPTIMAL, and any
     * higher value keeps the penalty's own mode. In every other case the penalty is applied only
     * when addPenalty is true.
     */
    public static CoreRouter createRouter(DynamicPenalty penalty, boolean addPenalty, int id) {
        CoreRouter thisCoreRouter = new CoreRouter();
        if ((AppUtils.isOfflineAccess())) {
            if (AppSettings.trafficCalc > 0) {
                if (AppSettings.trafficCalc == 1) {
                    penalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.AVOID_LONG_TERM_CLOSURES);
                }
                if (AppSettings.trafficCalc == 2) {
                    penalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
                }
                thisCoreRouter.setDynamicPenalty(penalty);
            } else if (addPenalty) {
                String str = "penalty set 2! ";
                DebugLog.newBuilder(str).append(penalty.getTrafficPenaltyMode().toString()).toString();

                thisCoreRouter.setDynamicPenalty(penalty);
            }
        } else if (addPenalty) {
            thisCoreRouter.setDynamicPenalty(penalty);
        }
        // Connectivity follows id only with offline access. id 0 gives DEFAULT when trafficCalc is
        // 0 and ONLINE otherwise, 1 or 3 gives ONLINE, 2 or 4 gives OFFLINE, and any other id
        // keeps DEFAULT. Without offline access it is always ONLINE.
        CoreRouter.Connectivity setting = CoreRouter.Connectivity.DEFAULT;
        if ((AppUtils.isOfflineAccess())) {
            if ( id == 0) {
                if (AppUtils.isOfflineAccess()) {
                    setting = AppSettings.trafficCalc == 0 ? CoreRouter.Connectivity.DEFAULT : CoreRouter.Connectivity.ONLINE;
                }
            } else if (id == 1 || id == 3) {
                setting = CoreRouter.Connectivity.ONLINE;
            } else if (id == 2 || id == 4) {
                setting = CoreRouter.Connectivity.OFFLINE;
            }

        } else {
            setting = CoreRouter.Connectivity.ONLINE;
        }

        thisCoreRouter.setConnectivity(setting);
        return thisCoreRouter;
    }

    /**
     * Reloads the routing settings on every call, so a changed setting takes effect at the next
     * calculation. routingType values 0 to 2 choose fastest, shortest or balanced; any other value
     * keeps the library default.
     */
    public static RouteOptions buildRouteOptions(Context context) {
        AppSettings.loadRoutingSettings(context);

        RouteOptions routeOptions = new RouteOptions();

        if (AppSettings.routingType == 0) {
            routeOptions.setRouteType(RouteOptions.Type.FASTEST);
        } else if (AppSettings.routingType == 1) {
            routeOptions.setRouteType(RouteOptions.Type.SHORTEST);
        } else if (AppSettings.routingType == 2) {
            routeOptions.setRouteType(RouteOptions.Type.BALANCED);
        }
        // routingProfile 0 to 2 select car, pedestrian or bicycle. Both 3 and 4 select truck.
        // Other values keep the default transport mode.
        if (AppSettings.routingProfile == 0) {
            routeOptions.setTransportMode(RouteOptions.TransportMode.CAR);
        } else if (AppSettings.routingProfile == 1) {
            routeOptions.setTransportMode(RouteOptions.TransportMode.PEDESTRIAN);
        } else if (AppSettings.routingProfile == 2) {
            routeOptions.setTransportMode(RouteOptions.TransportMode.BICYCLE);
        } else if (AppSettings.routingProfile == 3 || AppSettings.routingProfile == 4) {
            routeOptions.setTransportMode(RouteOptions.TransportMode.TRUCK);
            // Trucks always get FASTEST, which overrides whatever routingType chose above.
            routeOptions.setRouteType(RouteOptions.Type.FASTEST);

            routeOptions.setTruckHeight(AppSettings.truckHeight);
            routeOptions.setTruckLength(AppSettings.truckLength);
            routeOptions.setTruckLimitedWeight(AppSettings.truckWeightLimit);
            routeOptions.setTruckTrailersCount(AppSettings.truckTrailerCount);
            routeOptions.setTruckType(RouteOptions.TruckType.TRUCK);
            routeOptions.setTruckWidth(AppSettings.truckWidth);
            // The flags 1 through 512 are ten separate bits. Each bit that GeoUtils.hasFlag finds
            // in truckDangerousGoods adds one hazard type.
            EnumSet<RouteOptions.HazardousGoodType> dangerousGoods = EnumSet.noneOf(RouteOptions.HazardousGoodType.class);

            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 1))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.EXPLOSIVE);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 2))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.GAS);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 4))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.FLAMMABLE);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 8))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.COMBUSTIBLE);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 16))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.ORGANIC);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 32))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.POISON);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 64))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.RADIOACTIVE);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 128))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.CORROSIVE);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 256))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.POISONOUS_INHALATION);
            }
            if ((GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 512))) {
                dangerousGoods.add(RouteOptions.HazardousGoodType.HARMFUL_TO_WATER);
            }
            // The hazard set is passed on only when at least one flag matched. Otherwise the
            // options keep their default.
            if (!dangerousGoods.isEmpty()) {
                routeOptions.setTruckShippedHazardousGoods(dangerousGoods);
            }
        }


        // Each avoid setting is inverted into an allowed flag. For example, avoidFerries set to
        // true means ferries are not allowed.
        routeOptions.setHighwaysAllowed(!AppSettings.avoidHighways.get());
        routeOptions.setTollRoadsAllowed(!AppSettings.avoidTollRoads.get());
        routeOptions.setFerriesAllowed(!AppSettings.avoidFerries.get());
        routeOptions.setTunnelsAllowed(!AppSettings.avoidTunnels.get());
        routeOptions.setDirtRoadsAllowed(!AppSettings.avoidDirtRoads.get());
        routeOptions.setCarShuttleTrainsAllowed(!AppSettings.avoidCarTrains.get());

        // Every transit type gets the same allowed value from avoidPublicTransit.
        for (TransitType type : TransitType.values()) {
            routeOptions.setPublicTransportTypeAllowed(type, !AppSettings.avoidPublicTransit.get());
        }

        routeOptions.setPublicTransportLinkFlag(RouteOptions.PublicTransportLinkFlag.ONLY_BARRIER_FREE, AppSettings.barrierFreeOnly.get());

        // The transit limits below affect only transit calculations, and calculateRoute2 starts
        // those only for pedestrians.
        routeOptions.setTransitMaximumChanges(AppSettings.routingMaxTransitChanges);
        routeOptions.setCarpoolAllowed(!AppSettings.avoidCarpool.get());
        // The loop above already set ORDERED_SERVICES_OR_TAXI from avoidPublicTransit. This line
        // runs afterwards, so avoidTaxi decides that type.
        routeOptions.setPublicTransportTypeAllowed(TransitType.ORDERED_SERVICES_OR_TAXI, !AppSettings.avoidTaxi.get());

        // Only one route is requested. onRouteResult reads only the first result anyway.
        routeOptions.setRouteCount(1);

        return routeOptions;
    }

    /**
     * Installs a finished calculation. route is set when the core router produced the route. When
     * it is null, result must hold at least one entry with a UMRoute or a plain Route. Only the
     * core-router path hands the route to turn-by-turn navigation and may open the fuel-stop
     * dialog. All three paths rebuild the maneuvers and the road index, redraw the map and post a
     * RouteRefresher.
     */
    public static void onRouteCalculated(Activity activity, Route route, UMCalculateResult result, RecalcMode recalcMode) {
        // The old route must leave the search map before currentRoute is replaced, because after
        // that nothing refers to the old map object.
        if (activity instanceof SearchResultActivity) {
            Map map = ((SearchResultActivity) activity).getMap();
            if (RouteManager.currentRoute != null && map != null) {
                map.removeMapObject(RouteManager.currentRoute);
            }
        }
        Map currentmap = null;
        // Core-router result. Elements stay null when the route has none, and then hasRoute keeps
        // buildRoadIndex from running.
        if (route != null) {
            currentRoute = new MapRoute(route);
            if (currentRoute.getRoute() != null && currentRoute.getRoute().getRouteElements() != null) {
                routeElements = currentRoute.getRoute().getRouteElements().getElements();
            } else {
                routeElements = null;
            }
            currentRoute.setManeuverNumberVisible(true);
            rebuildManeuverList();
            if (hasRoute()) {
                buildRoadIndex(routeElements);
            }
            // Only a purchased app hands car or truck routes to the navigation manager. Pedestrian
            // and bicycle routes are still drawn, but they are not guided by it.
            if (GpsStatus.navigationManager != null && AppUtils.isPurchased()) {
                if (currentRoute != null && currentRoute.getRoute() != null
                        && (currentRoute.getRoute().getRoutePlan().getRouteOptions().getTransportMode() == RouteOptions.TransportMode.CAR
                        || currentRoute.getRoute().getRoutePlan().getRouteOptions().getTransportMode() == RouteOptions.TransportMode.TRUCK)) {
                    GpsStatus.navigationManager.setRoute(currentRoute.getRoute());
                }
            }
            GpsStatus.initNavigation(activity);
            // The fuel-stop flow needs POIs switched off or camping/pro access, a fuel sort
            // setting other than 0 or 4, and the car profile (routingProfile 0).
            if ((!OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() || AppUtils.isCampingOrProAllowed())
                    && SpritSortSetting.SpritSortSettingHolder.instance.getValue().intValue() != 0
                    && SpritSortSetting.SpritSortSettingHolder.instance.getValue().intValue() != 4 && AppSettings.routingProfile == 0) {
                // A fresh plan is offered only for a new route (RecalcMode.YES), when no fuel
                // origin is active and the user has not ticked the don't-show box.
                if (!LitresToFillRouteSetting.getInstance().getDontShowFlag(true) && !RouteOrigin.hasCurrent() && recalcMode == RecalcMode.YES) {
                    if (navigator != null) {
                        navigator.clearPetrolRoute(true);
                    }
                    // Copies the cached litres, detour and forecast values into the settings that
                    // the sliders edit, so the dialog opens with the last values.
                    LitresToFillRouteSetting.LitresToFillRouteSettingHolder.instance.value = CacheLitresSetting.CacheLitresSettingHolder.instance.getValue();
                    DetourSecMaxSetting.getInstance().value = CacheDetourSecMaxSetting.CacheDetourSecMaxSettingHolder.instance.getValue();
                    MaxForecastMetersSetting.getInstance().value = CacheMaxForecastSetting.CacheMaxForecastSettingHolder.instance.getValue();
                    // If the app is not purchased, a missing don't-show value is set to false and
                    // the checkbox label is filled in.
                    if (!AppUtils.isPurchased()) {
                        if (LitresToFillRouteSetting.LitresToFillRouteSettingHolder.instance.getDontShowFlag(false) == null) {
                            LitresToFillRouteSetting.LitresToFillRouteSettingHolder.instance.dontShowValue = false;
                        }
                        LitresToFillRouteSetting.LitresToFillRouteSettingHolder.instance.dontShowText = PoibaseApp.instance.getString(R.string.petrolDialogDontShowAnyMore);
                    }
                    DialogSetting litresSetting = LitresToFillRouteSetting.LitresToFillRouteSettingHolder.instance;
                    // The litres setting is the dialog's main slider, and detour and forecast are
                    // added as extra sliders. RouteStartCallback receives the route once the user
                    // chooses fuel stop or route only.
                    SettingsSliderDialog sliderDialog = new SettingsSliderDialog(litresSetting, litresSetting.getTitle());
                    DetourSecMaxSetting detourSetting = DetourSecMaxSetting.DetourSecMaxSettingHolder.instance;
                    sliderDialog.sliders.add(detourSetting);
                    MaxForecastMetersSetting forecastSetting = MaxForecastMetersSetting.MaxForecastMetersSettingHolder.instance;
                    sliderDialog.sliders.add(forecastSetting);
                    sliderDialog.show(activity, PoibaseApp.instance.getString(R.string.petrolDialogPlanFuelStop),
                            PoibaseApp.instance.getString(R.string.petrolDialogRouteOnly), new RouteStartCallback(activity, route));
                } else if (RouteOrigin.hasCurrent() && recalcMode == RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE) {
                    // A reroute while a fuel origin is active: the existing panel is pointed at
                    // the new route and its elements, then shown without starting guidance.
                    OfferParser.Offer origin = RouteOrigin.getCurrentPosition();
                    currentRoute.getRoute().getRouteElements().getGeometry().getNearest(origin.getCoordinate());
                    PoisOnRouteBase panel = navigator;
                    panel.route = currentRoute.getRoute();
                    panel.routeElements = panel.route.getRouteElements().getElements();
                    setGuidancePaused(true);
                    navigator.showRoute(activity, false, false, false);
                }
            }
        } else if (result.getResults().get(0).getUMRoute() != null) {
            // Urban-mobility result holding a transit route. Maneuver numbers are not made visible
            // on this path and navigation is not started.
            currentRoute = new MapRoute(result.getResults().get(0).getUMRoute());
            if (currentRoute.getRoute() != null && currentRoute.getRoute().getRouteElements() != null) {
                routeElements = currentRoute.getRoute().getRouteElements().getElements();
            } else {
                routeElements = null;
            }
            rebuildManeuverList();
            if (hasRoute()) {
                buildRoadIndex(routeElements);
            }
        } else {
            // The urban-mobility router sometimes returns a plain Route instead. It is installed
            // the same way as a UMRoute.
            currentRoute = new MapRoute(result.getResults().get(0).getRoute());
            if (currentRoute.getRoute() != null && currentRoute.getRoute().getRouteElements() != null) {
                routeElements = currentRoute.getRoute().getRouteElements().getElements();
            } else {
                routeElements = null;
            }
            rebuildManeuverList();
            if (hasRoute()) {
                buildRoadIndex(routeElements);
            }
        }
        // If another live activity is registered in BaseActivity.currentActivity, the route is
        // drawn there instead of on the activity that started the calculation.
        WeakReference<Activity> lastActivity = BaseActivity.currentActivity;
        Activity mapActivity;
        if (lastActivity != null && lastActivity.get() != null && BaseActivity.currentActivity.get() != activity) {
            mapActivity = BaseActivity.currentActivity.get();
        } else {
            mapActivity = activity;
        }
        // Each known activity type refreshes its own route display. Any other activity leaves
        // currentmap null, so there is no zoom.
        if (mapActivity instanceof CockpitActivity) {
            CockpitActivity currentact = (CockpitActivity) mapActivity;
            currentact.updateRoute();
            currentmap = currentact.getMap();
        } else if (mapActivity instanceof POIbaseMainActivity) {
            POIbaseMainActivity currentact = (POIbaseMainActivity) mapActivity;
            currentact.addRouteIfAvailable();
            currentmap = currentact.getMap();
        } else if (mapActivity instanceof SearchResultActivity) {
            SearchResultActivity currentact = (SearchResultActivity) mapActivity;
            currentact.showRoute();
            currentmap = currentact.getMap();
        }
        // The same swap again, so the cockpit check below looks at the activity actually in front.
        WeakReference<Activity> lastActivity2 = BaseActivity.currentActivity;
        if (lastActivity2 != null && lastActivity2.get() != null && BaseActivity.currentActivity.get() != activity) {
            activity = BaseActivity.currentActivity.get();
        }
        // Zooms to the route bounds with a 150 px margin on every side. On a 1080x1920 map the
        // view rect is 150,150 and 780x1620. The cockpit keeps its own view.
        if (!(activity instanceof CockpitActivity) && currentmap != null) {
            currentmap.zoomTo(route != null ? route.getBoundingBox()
                    : result.getResults().get(0).getUMRoute() != null
                    ? result.getResults().get(0).getUMRoute().getBoundingBox()
                    : result.getResults().get(0).getRoute().getBoundingBox(),
                    new ViewRect(150, 150, currentmap.getWidth() - 300, currentmap.getHeight() - 300), Map.Animation.BOW, -1.0F);
        }
        // The refresh is posted to the UI thread because this method may run on a router callback
        // thread.
        activity.runOnUiThread(new RouteRefresher(activity));
    }

    /**
     * Passes on only the first RouteResult. A null list sends onRouteCalculated down the
     * urban-mobility branches, which read result.
     */
    public static void onRouteResult(Activity activity, List<RouteResult> routeResultList, RoutingError routingError, UMCalculateResult result, com.here.android.mpa.urbanmobility.ErrorCode errorCode, RecalcMode recalcMode) {
        if (routeResultList != null) {
            RouteManager.onRouteCalculated(activity, routeResultList.get(0).getRoute(), result, recalcMode);
        } else {
            RouteManager.onRouteCalculated(activity, null, result, recalcMode);
        }
    }

    public static String getManeuverText(Maneuver maneuver) {

        // Builds the spoken maneuver text. Action ordinals without a case (0, 1, 6 and above 17)
        // leave the text empty, so only the turn part may remain.
        String maneuverText = "";

        // case labels are the ordinals of the maneuver action
        switch (maneuver.getAction().ordinal()) {
            case 2:
                maneuverText = PoibaseApp.instance.getString(R.string.destination_end);
                break;
            case 3:

                maneuverText = PoibaseApp.instance.getString(R.string.stopover);

                break;
            case 4:

                maneuverText = PoibaseApp.instance.getString(R.string.junction);

                break;
            case 5:

                maneuverText = PoibaseApp.instance.getString(R.string.roundabout);

                break;
            case 7:

                maneuverText = PoibaseApp.instance.getString(R.string.enter_highway_from_right);

                break;
            case 8:

                maneuverText = PoibaseApp.instance.getString(R.string.enter_highway_from_left);

                break;
            case 9:

                maneuverText = PoibaseApp.instance.getString(R.string.enter_highway);

                break;
            case 10:

                maneuverText = PoibaseApp.instance.getString(R.string.leave_highway);
                break;
            case 11:

                maneuverText = PoibaseApp.instance.getString(R.string.change_highway);
                break;
            case 12:

                maneuverText = PoibaseApp.instance.getString(R.string.continue_highway);
                break;
            case 13:

                maneuverText = PoibaseApp.instance.getString(R.string.on_ferry);
                break;
            case 14:

                maneuverText = PoibaseApp.instance.getString(R.string.pass_junction);
                break;
            case 15:

                maneuverText = PoibaseApp.instance.getString(R.string.head_to);
                break;
            case 16:

                maneuverText = PoibaseApp.instance.getString(R.string.pass_station);

                break;
            case 17:

                maneuverText = PoibaseApp.instance.getString(R.string.change_line);
                break;
            default:
                break;
        }
        String actionLog = "maneuver action: " + maneuverText;


        // case labels are the ordinals of the maneuver turn
        switch (maneuver.getTurn().ordinal()) {
            // Each matching turn joins the action text, a space and the turn text through the
            // DebugLog helpers. Turn ordinal 0 and ordinals above 23 keep the action text
            // unchanged.
            case 1:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.no_turn, DebugLog.builderWith(maneuverText, " "));
                break;
            case 2:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.keep_middle, DebugLog.builderWith(maneuverText, " "));

                break;
            case 3:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.keep_right, DebugLog.builderWith(maneuverText, " "));

                break;
            case 4:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.light_right, DebugLog.builderWith(maneuverText, " "));
                break;
            case 5:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.quite_right, DebugLog.builderWith(maneuverText, " "));

                break;
            case 6:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.heavy_right, DebugLog.builderWith(maneuverText, " "));

                break;
            case 7:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.keep_left, DebugLog.builderWith(maneuverText, " "));
                break;
            case 8:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.light_left, DebugLog.builderWith(maneuverText, " "));
                break;
            case 9:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.quite_left, DebugLog.builderWith(maneuverText, " "));
                break;
            case 10:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.heavy_left, DebugLog.builderWith(maneuverText, " "));


                break;
            case 11:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.return_str, DebugLog.builderWith(maneuverText, " "));
                break;
            case 12:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_1, DebugLog.builderWith(maneuverText, " "));

                break;
            case 13:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_2, DebugLog.builderWith(maneuverText, " "));
                break;
            case 14:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_3, DebugLog.builderWith(maneuverText, " "));
                break;
            case 15:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_4, DebugLog.builderWith(maneuverText, " "));
                break;
            case 16:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_5, DebugLog.builderWith(maneuverText, " "));
                break;
            case 17:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_6, DebugLog.builderWith(maneuverText, " "));
                break;
            case 18:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_7, DebugLog.builderWith(maneuverText, " "));
                break;
            case 19:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_8, DebugLog.builderWith(maneuverText, " "));
                break;
            case 20:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_9, DebugLog.builderWith(maneuverText, " "));
                break;
            case 21:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_10, DebugLog.builderWith(maneuverText, " "));
                break;
            case 22:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_11, DebugLog.builderWith(maneuverText, " "));
                break;
            case 23:

                maneuverText = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.roundabout_12, DebugLog.builderWith(maneuverText, " "));
                break;
            default:
                break;
        }

        // The finished sentence goes to the debug log before it is returned.
        DebugLog.logString("maneuver vocal: ", maneuverText);


        return maneuverText;
    }

    /**
     * Builds the "onto ..." part of an announcement. The road name wins over the road number, and
     * without either the text stays empty.
     */
    public static String getManeuverDirectionText(Maneuver maneuver) {
        String nextRoadName = maneuver.getNextRoadName();
        String directionText = "";
        if (nextRoadName != null && maneuver.getNextRoadName().length() > 0) {
            directionText = DebugLog.builderWith("", " ").append(PoibaseApp.instance.getString(R.string.onto)).append(" ")
                    .append(maneuver.getNextRoadName()).toString();
        } else if (maneuver.getNextRoadNumber() != null && maneuver.getNextRoadNumber().length() > 0) {
            String nextRoadNumber = maneuver.getNextRoadNumber();
            // Keeps only the part before the first slash. For example, "A7/E45" becomes "A7".
            String roadNumber = nextRoadNumber.contains("/") ? nextRoadNumber.substring(0, nextRoadNumber.indexOf('/'))
                    : nextRoadNumber;
            directionText = DebugLog.builderWith("", " ").append(PoibaseApp.instance.getString(R.string.onto)).append(" ").append(roadNumber)
                    .toString();
        }
        String soundLog = "play sound: " + directionText;
        // Appends "direction" and the first signpost exit text when that text is present and not
        // empty. Otherwise the road part is returned alone.
        Signpost signpost = maneuver.getSignpost();
        return signpost != null && signpost.getExitDirections() != null && !signpost.getExitDirections().isEmpty() && signpost.getExitDirections().get(0) != null
                && signpost.getExitDirections().get(0).getText() != null
                && signpost.getExitDirections().get(0).getText().length() > 0
                ? DebugLog.builderWith(directionText, " ").append(PoibaseApp.instance.getString(R.string.direction)).append(" ")
                .append(signpost.getExitDirections().get(0).getText()).toString() : directionText;
    }

    /**
     * Index that turns a road element into its place on the route. Each entry stores the element's
     * list index and the summed geometry length up to the end of that element, rounded. Two
     * elements of 120.4 and 80.3 give distances 120 and 201.
     */
    public static void buildRoadIndex(List<RouteElement> routeElements1) {
        roadIndex = new HashMap<>(routeElements1.size());
        int index = 0;
        double sumlen = 0.0;
        for (RouteElement routeElement : routeElements1) {

            RoadElement roadElement = routeElement.getRoadElement();
            // Elements without a road element, such as transit legs, still advance the index but
            // add no length and get no entry.
            if (roadElement != null) {

                sumlen += roadElement.getGeometryLength();
                // A road that occurs twice on the route keeps only its later position, because put
                // overwrites the earlier one.
                roadIndex.put(roadElement.getIdentifier().toString(), new RoadInfo(index, (int) Math.round(sumlen)));
            }
            index++;
        }
    }

    /**
     * Looks up a matched road element in roadIndex. It returns the route element, the cumulative
     * distance at that element's end and its index. It returns null when the road is not on the
     * current route or there is no index or route.
     */
    public static RoutePoint findRoutePoint(RoadElement roadElement) {

        if (roadElement != null && roadIndex != null && hasRoute()) {
            RoadInfo info = roadIndex.get(roadElement.getIdentifier().toString());
            if (info != null) {

                return new RoutePoint(routeElements.get(info.index), info.distance, info.index);
            }
        }
        return null;
    }

    /**
     * Rebuilds the sorted maneuvers from the current route. currentRoute must be non-null.
     */
    public static void rebuildManeuverList() {

        synchronized (lock) {

            maneuvers = new ManeuverSorter(currentRoute.getRoute().getManeuvers());
        }

    }

    /**
     * Finds the next maneuver within minDistanceMeter of the current position. point must come
     * from findRoutePoint. The result's index stays -1 when there is none.
     */
    public static RouteProgress getRouteProgress(RoutePoint point, GeoCoordinate coord, int minDistanceMeter) {
        RouteProgress result = new RouteProgress();
        result.index = -1;
        // Reads maneuvers once, so the whole lookup uses one list even if a new route replaces the
        // field meanwhile.
        ManeuverSorter sorter = maneuvers;
        // point.distance is the distance at the end of the current element. Seeking 20 lower also
        // finds a maneuver that lies slightly before that end.
        int seekDistance = point.distance - 20;
        List entries = sorter.maneuvers;
        ManeuverSorter.ManeuverEntry entry = null;
        // first maneuver at or behind the seek distance
        int position = Collections.binarySearch(entries, sorter.new ManeuverEntry(null, seekDistance, -1));
        // A negative result encodes the insertion point. For example, -4 becomes position 3, the
        // first entry past the seek distance. A position equal to the list size means there is no
        // maneuver ahead.
        if (position < 0) {
            position = -(position + 1);
        }
        if (position < sorter.maneuvers.size()) {
            entry = sorter.maneuvers.get(position);
        }
        if (entry != null) {
            int distanceBetweenThem;
            RoutePoint fromPoint = point.index - 1 >= 0 ? findRoutePoint(routeElements.get(point.index - 1).getRoadElement()) : null;
            if (fromPoint != null) {
                // The previous element's end is where the current element starts. A maneuver at
                // 1500 and a previous end at 1200 give 300. If the car is 80 from that end point,
                // 220 is left.
                distanceBetweenThem = Math.max(0, entry.distanceFromStart - fromPoint.distance);
                DebugLog.logInt("distanceBetweenThem: 1: ", distanceBetweenThem);
                distanceBetweenThem = Math.max(0, distanceBetweenThem - (int) Math.max(fromPoint.element.getGeometry().get(fromPoint.element.getGeometry().size() - 1).distanceTo(coord), 0.0));
            } else {
                // On the first element, or when the previous element is not in the road index,
                // there is no usable previous point. The maneuver's own distance
                // from the start is reduced by how far the position is from the element's first
                // geometry point.
                distanceBetweenThem = Math.max(0, entry.maneuver.getDistanceFromStart() - (int) Math.max(point.element.getGeometry().get(0).distanceTo(coord), 0.0));
            }

            String str = "distanceBetweenThem: 2: " + distanceBetweenThem + " / " + minDistanceMeter;

            // A maneuver farther away than minDistanceMeter leaves index at -1. The caller then
            // gets no maneuver, not a distant one.
            if (distanceBetweenThem <= minDistanceMeter) {
                result.index = entry.index;
                result.distance = distanceBetweenThem;
            }
        }
        return result;
    }

    /**
     * Address and POI search for filter.get(0). callmode picks the connectivity the same way
     * createRouter uses id. handleSearchError may rerun this method with callmode 4 for an offline
     * search.
     */
    public static void searchNearby(final BaseActivity activity, final Map map, final MapController poiMapController, final List<String> filter, final int callmode) {
        // Waits for the map engine up to the given limit. Without an initialized engine the search
        // is dropped silently.
        PoibaseApp.instance.awaitMapInit(3000);
        if (!MapEngine.isInitialized()) {
            return;
        }
        Request.Connectivity conn = Request.Connectivity.DEFAULT;
        activity.toggleProgressDialog(true);

        activity.setProgressMessage(PoibaseApp.instance.getString(R.string.strSearch) + ": " + filter.get(0));

        SearchRequest request = new SearchRequest(filter.get(0));
        if ((map != null)) {
            // Searches around the map center, or around the last GPS fix when there is no map.
            request.setSearchCenter(map.getCenter());
        } else {
            request.setSearchCenter(GeoUtils.locationToGeoCoordinate(PoiwarnerService.lastLocation));
        }
        // At most three online results are requested, matching the three offline ones added below.
        request.setCollectionSize(3);

        if ((AppUtils.isOfflineAccess())) {
            if (callmode == 0) {
                if (AppUtils.isOfflineAccess()) {
                    conn = AppSettings.trafficCalc == 0 ? Request.Connectivity.DEFAULT : Request.Connectivity.ONLINE;
                }
            } else if (callmode == 1 || callmode == 3) {
                conn = Request.Connectivity.ONLINE;
            } else if (callmode == 2 || callmode == 4) {
                conn = Request.Connectivity.OFFLINE;
            }
        } else {
            conn = Request.Connectivity.ONLINE;
        }
        request.setConnectivity(conn);
        // The ErrorCode returned by execute goes through the same handler as a failed completion.
        // A request that cannot even start is therefore reported the same way.
        handleSearchError(request.execute(new AddressSearchTask(activity, map, poiMapController) {
            @Override
            public void onCompleted(DiscoveryResultPage page, ErrorCode errorCode) {
                // Any error stops processing here. handleSearchError has already told the user and
                // may have started the offline retry.
                if (!handleSearchError(errorCode, activity, map, poiMapController, filter, callmode)) {
                    int wordIndex;
                    int resultIndex;
                    List<String> filterlist = filter;
                    // Camping places matching the term come first. Both the search that follows
                    // and the final list build on this list.
                    ArrayList<Poi> places = CampingFilters.searchPlaces(filterlist.get(0), 3);
                    GeoCoordinate lastPos = GeoUtils.locationToGeoCoordinate(PoiwarnerService.lastLocation);
                    try {
                        if ((AccessRules.isSearchAllowed()) || AppUtils.isOfflineAccess()) {
                            ArrayList<CategoryGroup> groups = PoibaseApp.instance.getServerClient().loadGroups("", false, true);
                            CategoryFilter categoryFilter = CategoryFilter.load("offlinePOIs");
                            // When no camping place matched and camping info is stored offline,
                            // all rating categories are selected so the phonetic index also covers
                            // them.
                            if (places.size() == 0 && OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO)) {
                                for (Integer categoryId : CampingFilters.ratingStore.allRatingIds()) {
                                    categoryFilter.setSelected(categoryId.intValue(), Boolean.valueOf(true));
                                }
                            }
                            ArrayList<CategoryGroup> groups2 = PoiServerClient.instance.filterGroups(groups, categoryFilter.loadedIds);

                            if (groups2 != null) {
                                categoryFilter.clearLoaded();
                                // A fresh phonetic index is built from the filtered groups for
                                // every search. It maps codes to sets of category ids.
                                androidx.collection.SimpleArrayMap<String, Object> indextable = new androidx.collection.SimpleArrayMap<>(groups2.size() * 3);
                                indexPlaces(groups2, indextable, categoryFilter);
                                HashSet<Integer> filteredSet = new HashSet<>(20);
                                PhoneticEncoder phonetic = new PhoneticEncoder();
                                phonetic.mode = 6;
                                String[] split = filter.get(0).split(" ");
                                int length = split.length;
                                ArrayList<HashSet<Integer>> searchResults = new ArrayList<>(length);
                                for (wordIndex = 0; wordIndex < length; wordIndex++) {
                                    String str = split[wordIndex];
                                    // Only words longer than 3 characters are encoded, which
                                    // matches the at-least-4 rule used when indexing.
                                    if (str.length() > 3) {
                                        String code = phonetic.encode(str);
                                        String str2 = "search for: " + code;
                                        Object indexResult = indextable.get(code);
                                        if (indexResult != null) {
                                            filteredSet.addAll((HashSet<Integer>) indexResult);
                                            searchResults.add((HashSet<Integer>) indexResult);
                                        }
                                    }
                                }
                                // Neighbouring word sets are intersected in place and the results
                                // are merged. With sets {1,2}, {2,3} and {2,4}, both steps yield
                                // {2}. If every intersection is empty, the union of all words is
                                // kept.
                                if (searchResults.size() > 1) {
                                    HashSet<Integer> nullset = new HashSet<>(20);
                                    for (resultIndex = 0; resultIndex < searchResults.size() - 1; resultIndex++) {
                                        searchResults.get(resultIndex).retainAll(searchResults.get(resultIndex + 1));
                                        nullset.addAll(searchResults.get(resultIndex));
                                    }
                                    if (nullset.size() > 0) {
                                        filteredSet = nullset;
                                    }
                                } else if (searchResults.size() == 1) {
                                    filteredSet = searchResults.get(0);
                                }
                                if (filteredSet.size() > 0) {
                                    // The offline lookup uses a 50000 km radius for the given
                                    // category ids. The closest 3 by OfflineResultComparator are kept.
                                    ArrayList<Poi> result = OfflinePois.getPoisByCategories(filteredSet, 50000);
                                    if (result.size() > 0) {
                                        // Offline hits are sorted by distance from the last
                                        // position. Only the first three are appended after the
                                        // camping places.
                                        Collections.sort(result, new LocationDistanceComparator(this, lastPos));
                                        int startindex = places.size();
                                        for (resultIndex = 0; resultIndex < 3 && resultIndex < result.size(); resultIndex++) {
                                            places.add(result.get(resultIndex));
                                        }
                                    }
                                }
                            }
                        }
                        // All places are sorted by distance and cut to the first four.
                        if (places.size() > 0) {
                            Collections.sort(places, new PoiDistanceComparator(this, lastPos));
                            while (places.size() > 4) {
                                places.remove(4);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The progress dialog is hidden even if building the offline results
                        // threw.
                        activity.toggleProgressDialog(false);
                    }
                    // The result UI is built when either local places or online links exist.
                    // Otherwise the not-found notice is posted.
                    if (places.size() != 0 || errorCode == ErrorCode.NONE && page != null && page.getPlaceLinks() != null && page.getPlaceLinks().size() != 0) {
                        if (errorCode == ErrorCode.NONE && page.getPlaceLinks() != null && page.getPlaceLinks().size() > 0) {
                            // Only places found before the online links are used for the duplicate
                            // check below. Two online links close to each other are both kept.
                            int initsize = places.size();
                            for (resultIndex = 0; resultIndex < page.getPlaceLinks().size() && resultIndex < 3; resultIndex++) {
                                Poi poi = new Poi();
                                PlaceLink link = page.getPlaceLinks().get(resultIndex);
                                String title = link.getTitle();
                                // With a title, the vicinity becomes the label and its <br/> tags
                                // become newlines. Without one, the first vicinity line is the
                                // title and the remaining lines form the label.
                                if (title != null && title.length() > 0) {
                                    poi.label = link.getVicinity().replace("<br/>", "\n");
                                } else {
                                    String[] currentresult = link.getVicinity().split("<br/>");
                                    title = currentresult[0];
                                    String category = "";
                                    for (int j = 1; j < currentresult.length; j++) {
                                        category = DebugLog.joinLines(DebugLog.newBuilder(category), currentresult[j], "\n");
                                    }
                                    poi.label = category;
                                }
                                poi.name = title;
                                // The marker "-1_disc" flags online results. The code below checks
                                // it to choose the naming, icon and z-index.
                                poi.externalId = "-1_disc";
                                poi.latitude = page.getPlaceLinks().get(resultIndex).getPosition().getLatitude();
                                poi.longitude = page.getPlaceLinks().get(resultIndex).getPosition().getLongitude();
                                boolean isFarEnough = true;
                                // An online link within 100 metres of an earlier local place is
                                // dropped as a duplicate.
                                for (int j = 0; j < initsize; j++) {
                                    String distString = "distanz: " + title + ": " + page.getPlaceLinks().get(resultIndex).getPosition().distanceTo(places.get(j).getCoordinate());
                                    if (page.getPlaceLinks().get(resultIndex).getPosition().distanceTo(places.get(j).getCoordinate()) < 100.0d) {
                                        isFarEnough = false;
                                        break;
                                    }
                                }
                                if (isFarEnough) {
                                    places.add(poi);
                                }
                            }
                            Collections.sort(places, new RouteDistanceComparator(this, lastPos));
                        }
                        int foundMarkerIndex;
                        // A single result outside the cockpit is saved as a destination and marked
                        // on the map at once, without a list.
                        if (places.size() == 1 && !(activity instanceof CockpitActivity)) {
                            GeoCoordinate result = places.get(0).getCoordinate();
                            String name = places.get(0).getNameOrEmpty();
                            // Local places fall back to the category name and get city and street
                            // appended. Their marker uses z-index 0, while online results use
                            // Integer.MAX_VALUE.
                            if (places.get(0).externalId == null || places.get(0).externalId.compareTo("-1_disc") != 0) {
                                if (name.length() == 0 && places.get(0).getPrimaryCategory() != null) {
                                    name = places.get(0).getPrimaryCategory().name;
                                }
                                if (places.get(0).address != null) {
                                    name = DebugLog.builderWith(name, ", ").append(places.get(0).address.city).append(", ").append(places.get(0).address.mStreet).toString();
                                }
                                foundMarkerIndex = 0;
                            } else {
                                foundMarkerIndex = Integer.MAX_VALUE;

                            }
                            DestinationDbHelper ddb = new DestinationDbHelper(activity);
                            ddb.saveDestination(ddb.createDestination(places.get(0).getCoordinate().getLongitude(), places.get(0).getCoordinate().getLatitude(), name, System.currentTimeMillis()));
                            // The cockpit was excluded above, so adaptPosition is true here: the
                            // map is centered on the result and no route is calculated.
                            RouteManager.showSearchResult(activity, map, poiMapController, result, name, foundMarkerIndex, !(activity instanceof CockpitActivity), RecalcMode.YES);

                        } else {
                            ArrayList<ListDialog.DialogItem> items = new ArrayList<>(places.size());
                            for (Poi place : places) {
                                String caption = place.getNameOrEmpty();
                                String cat2 = "";
                                Bitmap curIcon = null;
                                // Online results get a generic POI icon and their status text.
                                // Local places get their category icon, which is loaded into the
                                // cache first if it is missing.
                                if (place.externalId != null && place.externalId.compareTo("-1_disc") == 0) {
                                    cat2 = place.getStatusText();
                                    curIcon = BitmapFactory.decodeResource(PoibaseApp.instance.getResources(), R.drawable.ic_seekbar_poi_larger);
                                } else {
                                    if (caption.length() == 0 && place.getPrimaryCategory() != null) {
                                        caption = place.getPrimaryCategory().name;
                                    }
                                    MarkerImageHolder iconres = CacheManager.iconCache.getIcon(place.categoryIds.get(0).intValue());
                                    if (iconres == null) {
                                        CacheManager.iconCache.loadIcon(place.categoryIds.get(0).intValue(), IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
                                        iconres = CacheManager.iconCache.getIcon(place.categoryIds.get(0).intValue());
                                    }
                                    if (iconres != null) {
                                        curIcon = place.decorate(CacheManager.iconCache.resizeImage(place.getPrimaryCategory(), iconres.image, 3), false).getBitmap();
                                    }
                                    if (place.address == null || place.address.city == null) {
                                        cat2 = place.getStatusText();
                                    } else {
                                        cat2 = place.address.city + "\n" + place.address.mStreet;
                                    }
                                }
                                // The distance is shown only when a GPS fix exists. Otherwise the
                                // entry shows "--".
                                items.add(new ListDialog.DialogItem(caption, cat2, PoiwarnerService.lastLocation != null ? GeoUtils.formatDistance((int) place.getCoordinate().distanceTo(lastPos)) : "--", curIcon));
                            }
                            ListDialog dlg = new ListDialog(activity, items, new SearchResultClickListener(this, items, places));
                            // The dialog is not shown when the activity is already finishing.
                            if (!activity.isFinishing()) {
                                dlg.create();
                                dlg.show();
                            }
                        }
                    } else {
                        String str3 = errorCode.toString();
                        activity.runOnUiThread(new AddressNotFoundNotifier(this));
                    }
                }
            }
        }), activity, map, poiMapController, filter, callmode);
    }

    /**
     * The listener of an address search (searchNearby). The comparators, the result list and the
     * no-result message it starts reach the activity and the map through it.
     */
    public abstract static class AddressSearchTask implements ResultListener<DiscoveryResultPage> {
        public final BaseActivity activity;
        public final Map map;
        public final MapController mapContainer;

        public AddressSearchTask(BaseActivity activity, Map map, MapController mapContainer) {
            this.activity = activity;
            this.map = map;
            this.mapContainer = mapContainer;
        }
    }

    /**
     * Remaining seconds for the whole route, as the TimeUnit.SECONDS formatting in updateRouteInfo
     * treats it. It is set only when updateRouteInfo runs without a route position.
     */
    public static int totalDuration = 0;
    /**
     * Position used for the panel fade and reroute distance. calculateRoute2 clears it for each
     * new route.
     */
    public static FallbackPosition lastPosition = null;

    /**
     * Wires up the two route panels of the activity and then paints their first state. A tap on
     * the fuel panel starts guidance.
     */
    public static void setupRouteViews(final BaseActivity activity, final List<RouteWaypoint> waypoints) {
        FrameLayout navigation_bottom = (FrameLayout) activity.findViewById(R.id.show_petrol_route_info);

        if (navigation_bottom != null) {

            navigation_bottom.setOnLongClickListener(new DeleteDestinationLongClick(activity, waypoints));
            navigation_bottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNavigation(activity, false, false);

                }
            });

        }

        FrameLayout route_infos_general = (FrameLayout) activity.findViewById(R.id.show_route_info);

        if (route_infos_general != null) {

            // A long tap on the route panel asks for confirmation before the route is deleted.
            // Without a route it only vibrates.
            route_infos_general.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppUtils.vibrate2();
                    if (RouteManager.currentRoute != null) {
                        ConfirmDialog dlgconfirm = new ConfirmDialog(activity, PoibaseApp.instance.getString(R.string.sure_to_delete_route), ConfirmDialog.DialogButtons.twoButtons);
                        dlgconfirm.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onPositive(Boolean consent) {
                                if (activity instanceof SearchResultActivity) {
                                    Map map = ((SearchResultActivity) activity).getMap();
                                    // The route must be removed from the search map explicitly.
                                    // stopNavigation and the refresh calls below handle the other
                                    // activities.
                                    if (!(RouteManager.currentRoute == null || map == null)) {
                                        map.removeMapObject(RouteManager.currentRoute);
                                    }
                                }
                                if (RouteManager.navigator != null) {
                                    RouteManager.navigator.clearPetrolRoute(true);
                                }
                                GpsStatus.stopNavigation(true);
                                if (activity instanceof CockpitActivity) {
                                    ((CockpitActivity) activity).updateRoute();
                                } else if (activity instanceof POIbaseMainActivity) {
                                    ((POIbaseMainActivity) activity).addRouteIfAvailable();
                                }
                            }

                            @Override
                            public void onNegative(Boolean cancel) {
                            }
                        };
                        dlgconfirm.show();
                    }


                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
            route_infos_general.setOnClickListener(new AddressSearchClickListener(waypoints, activity));
        }


        // Called with no position, so the panel shows the whole-route totals or the
        // choose-destination view.
        updateRouteInfo(activity, null, null, null);

    }


    /**
     * Refreshes the route panel on the UI thread. With both a route point and a location it shows
     * what remains from that position. Otherwise it shows whole-route totals and may fade the
     * panel or start a reroute.
     */
    public static void updateRouteInfo(final Activity activity, final RoutePoint currentPoint, final Location currentLocation, final RoadElement element) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GeoCoordinate coord = null;
                    // The fuel panel is updated first, even when the view below is missing.
                    if (RouteManager.navigator != null) {
                        RouteManager.navigator.updateRouteInfo(activity, currentPoint, currentLocation, RouteManager.currentRoute);
                    }
                    if (currentLocation != null) {
                        coord = new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }


                    FrameLayout layout = (FrameLayout) activity.findViewById(R.id.show_route_info);

                    if (layout != null) {
                        FrameLayout route_infos_common = (FrameLayout) layout.findViewById(R.id.route_infos);
                        FrameLayout route_infos_update = (FrameLayout) layout.findViewById(R.id.route_infos_update);
                        FrameLayout route_choose_destination = (FrameLayout) layout.findViewById(R.id.route_choosedestination);
                        ImageView imgvisualroute = (ImageView) layout.findViewById(R.id.image_visualroute);
                        if (!(currentRoute == null || currentRoute.getRoute() == null || activity == null)) {
                            if (route_choose_destination != null) {
                                route_choose_destination.setVisibility(View.GONE);
                            }
                            if (imgvisualroute != null) {
                                imgvisualroute.setImageDrawable(activity.getResources().getDrawable(R.drawable.visualrouteinfo));
                            }
                            TextView routeKm = (TextView) layout.findViewById(R.id.routeKm);
                            TextView km_or_meter = (TextView) layout.findViewById(R.id.km_or_meter);
                            TextView routeTime = (TextView) layout.findViewById(R.id.routeTime);
                            String kmValue = "";
                            boolean suppressInfo = false;
                            int time = 0;
                            route_infos_common.setAlpha(1.0f);
                            int distance = RouteManager.currentRoute.getRoute().getLength();
                            double firstroute;
                            // Position known: the remaining distance and time are derived from the
                            // route index instead of the route totals.
                            if (currentPoint != null && coord != null) {
                                if (RouteManager.hasRoute() == false || currentPoint.element.getRoadElement() == null) {
                                    return;
                                }
                                // currentPoint.distance ends at the current element's end. With a
                                // route of 50000 and a point at 12000, 38000 remain after the
                                // element. Adding 350 to the element's last point gives 38350.
                                firstroute = (double) (distance - currentPoint.distance);
                                double distanceToEnd = currentPoint.element.getGeometry().get(currentPoint.element.getGeometry().size() - 1).distanceTo(coord);
                                double indextime = (double) currentPoint.element.getRoadElement().getStartTime().getTime();
                                double basetime = (double) RouteManager.routeElements.get(0).getRoadElement().getStartTime().getTime();
                                // Elapsed time is the gap between the start times of the first and
                                // the current element, in whole seconds. An element that starts
                                // 1800 s in, against a total of 5400, leaves 3600 s, shown as
                                // "1:00".
                                int elapsed = (int) (indextime / 1000.0d) - (int) (basetime / 1000.0d);
                                time = RouteManager.totalDuration - elapsed;
                                String str = "sec / total: ";
                                DebugLog.newBuilderWithInt(str, elapsed, "/").append(RouteManager.totalDuration).toString();
                                RouteManager.lastPosition = new FallbackPosition(coord);
                                route_infos_update.setAlpha(0.0f);
                                route_infos_common.setAlpha(1.0f);
                                distance = (int) (distanceToEnd + firstroute);
                            } else {
                                // No position: totals come from the route. Traffic-aware durations
                                // are used only with offline access and trafficCalc 1 or 2.
                                OfferParser.Offer pos = RouteOrigin.getCurrentPosition();
                                if (AppUtils.isOfflineAccess()) {
                                    if (AppSettings.trafficCalc == 2) {
                                        RouteManager.totalDuration = RouteManager.currentRoute.getRoute().getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
                                        if (pos != null) {
                                            // The first leg's duration is stored in legIndex and
                                            // routeIndex is set to -1 on the fuel origin.
                                            pos.legIndex = RouteManager.currentRoute.getRoute().getTtaIncludingTraffic(0).getDuration();
                                            pos.routeIndex = -1;
                                        }
                                    } else if (AppSettings.trafficCalc == 1) {
                                        RouteManager.totalDuration = RouteManager.currentRoute.getRoute().getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
                                        if (pos != null) {
                                            pos.legIndex = RouteManager.currentRoute.getRoute().getTtaIncludingTraffic(0).getDuration();
                                            pos.routeIndex = -1;
                                        }
                                    } else {
                                        RouteManager.totalDuration = RouteManager.currentRoute.getRoute().getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
                                        if (pos != null) {
                                            pos.legIndex = RouteManager.currentRoute.getRoute().getTtaExcludingTraffic(0).getDuration();
                                            pos.routeIndex = -1;
                                        }
                                    }
                                } else {
                                    RouteManager.totalDuration = RouteManager.currentRoute.getRoute().getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
                                    if (pos != null) {
                                        pos.legIndex = RouteManager.currentRoute.getRoute().getTtaExcludingTraffic(0).getDuration();
                                        pos.routeIndex = -1;
                                    }
                                }

                                time = RouteManager.totalDuration;

                                // A purchased app, or a missing previous position or location,
                                // only records the first position. The fade and the reroute apply
                                // only to the other case.
                                if ((AppUtils.isPurchased()) || RouteManager.lastPosition == null || RouteManager.lastPosition.getCoordinate() == null || coord == null) {
                                    if (RouteManager.lastPosition == null || RouteManager.lastPosition.getCoordinate() == null) {
                                        RouteManager.lastPosition = new FallbackPosition(coord);
                                    }
                                } else {
                                    int distanceTo = (int) RouteManager.lastPosition.getCoordinate().distanceTo(coord);
                                    DebugLog.logInt("new Alpha distance: ", distanceTo);
                                    // If showAudioOutput starts a reroute, the panel is not faded
                                    // and the destination hint is suppressed.
                                    if (!RouteManager.showAudioOutput(activity, currentLocation, distanceTo)) {
                                        // The panel fades as the position moves away from the last
                                        // one. At 250 the ratio is 0.5 and both panels get alpha
                                        // 0.5. At 800 or more the totals are fully hidden.
                                        float ratio = distanceTo / 500.0f;
                                        float new_alpha = 1.0f - (ratio > 1.0f ? 1.0f : ratio);

                                        String str4 = "new Alpha: " + Float.toString(new_alpha);

                                        route_infos_common.setAlpha(new_alpha);
                                        route_infos_update.setAlpha(1.0f - new_alpha);
                                    } else {
                                        suppressInfo = true;
                                    }
                                }
                            }
                            // Under 1000 metres the value is shown in metres. 2345 shows as "2,3"
                            // km, because the German locale uses a decimal comma. 38350 shows as
                            // "38" km, cut off by integer division.
                            if (distance < 1000) {
                                kmValue = Integer.toString(distance);
                                km_or_meter.setText("m");
                            } else if (distance < 10000) {
                                kmValue = String.format(Locale.GERMANY, "%.1f", new Object[]{Float.valueOf((((float) distance) / 1000.0f))});
                                km_or_meter.setText("km");
                            } else {
                                kmValue = Integer.toString(distance / 1000);
                                km_or_meter.setText("km");
                            }
                            routeKm.setText(kmValue);
                            String timestr;
                            Locale locale = Locale.GERMANY;
                            Object[] objArr = new Object[2];
                            TimeUnit timeUnit = TimeUnit.SECONDS;
                            // Hours and the minutes left over. 3725 s gives 1 hour and 62 - 60 = 2
                            // minutes, shown as "1:02".
                            objArr[0] = Long.valueOf(timeUnit.toHours((long) time));
                            objArr[1] = Long.valueOf(TimeUnit.SECONDS.toMinutes((long) time) - TimeUnit.HOURS.toMinutes(timeUnit.toHours((long) time)));
                            timestr = String.format(locale
                                    , "%01d:%02d", objArr);
                            routeTime.setText(timestr);
                            layout.setVisibility(View.VISIBLE);
                            if (!suppressInfo) {
                                if (!OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() || (AppUtils.isCampingOrProAllowed())) {
                                    if (RouteManager.navigator != null) {
                                        RouteManager.navigator.hideChooseDestination(activity, coord, element, currentPoint);
                                    }
                                }
                            }
                        } else {
                            // Without a route both info panels are hidden, and the
                            // choose-destination view with the green image is shown.
                            route_infos_common.setAlpha(0.0f);
                            route_infos_update.setAlpha(0.0f);
                            if (route_choose_destination != null) {
                                route_choose_destination.setVisibility(View.VISIBLE);
                            }
                            if (imgvisualroute != null) {
                                imgvisualroute.setImageDrawable(activity.getResources().getDrawable(R.drawable.visualrouteinfo_green));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Recalculates from the current location when it is more than 50 from the last position. Only
     * the cockpit does this, only with offline access, and at most 8 times. A true result tells
     * updateRouteInfo to skip its panel update.
     */
    public static boolean showAudioOutput(Activity activity, Location currentLocation, int distance) {
        if (currentLocation == null || !(activity instanceof CockpitActivity) || !AppUtils.isOfflineAccess() || distance <= 50 || rerouteCount >= 8 || currentRoute.getRoute().getRouteWaypoints() == null) {
            return false;
        }
        rerouteCount++;
        List<RouteWaypoint> waypoints = currentRoute.getRoute().getRouteWaypoints();
        // The first waypoint and any fuel origin waypoint are removed, then the current position
        // is inserted as the new start.
        waypoints.remove(0);
        RouteOrigin.removeOriginWaypoint(waypoints);
        waypoints.add(0, new RouteWaypoint(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude())));
        // The bearing is passed only when the speed is above 10 km/h and speed and bearing are
        // known. Otherwise 65535 is passed.
        calculateRoute2(activity, waypoints, currentLocation.hasSpeed() && currentLocation.hasBearing() && GeoUtils.msToKmh(currentLocation.getSpeed()) > 10.0d ? (int) currentLocation.getBearing() : 65535, RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE, true);
        return true;
    }


    /**
     * Draws one marker per transit section at its departure address. Only UMRoute routes are
     * handled. The container given in is emptied; when it is null, a new local one is used.
     */
    public static void showTransitMarkers(Route transitRoute, Map map, MapContainer transportMarkerContainer) {

        if (transportMarkerContainer != null) {
            transportMarkerContainer.removeAllMapObjects();
        } else {
            transportMarkerContainer = new MapContainer();
        }


        if (transitRoute instanceof UMRoute) {


            for (RouteSection section : ((UMRoute) transitRoute).getSections()) {
                MapMarker layerStationStop;

                String str;
                // Sections without a transport type get no marker.
                if (section.getTransportType() != null) {
                    layerStationStop = new MapMarker();
                    layerStationStop.setCoordinate(section.getDeparture().getPlace().getAddress().getCoordinate());


                    TransportType ttype = section.getTransportType();
                    if (ttype == TransportType.TRAIN_INTERCITY) {

                        str = PoibaseApp.instance.getString(R.string.intercity);
                    } else if (ttype == TransportType.TRAIN_INTERREGIONAL_AND_FAST) {

                        str = PoibaseApp.instance.getString(R.string.interregional_fast_train);

                    } else if (ttype == TransportType.TRAIN_REGIONAL_AND_OTHER) {

                        str = PoibaseApp.instance.getString(R.string.regional_train);

                    } else if (ttype == TransportType.TRAIN_CITY) {

                        str = PoibaseApp.instance.getString(R.string.train);

                    } else if (ttype == TransportType.BUS) {

                        str = PoibaseApp.instance.getString(R.string.bus_connection);

                    } else if (ttype == TransportType.WATER_BOAT_OR_FERRYS) {

                        str = PoibaseApp.instance.getString(R.string.ferry_or_boat);

                    } else if (ttype == TransportType.RAIL_UNDEGROUND_OR_SUBWAY) {

                        str = PoibaseApp.instance.getString(R.string.subway);

                    } else if (ttype == TransportType.RAIL_TRAM) {

                        str = PoibaseApp.instance.getString(R.string.tram);

                    } else if (ttype == TransportType.ORDERED_SERVICES_OR_TAXI) {

                        str = PoibaseApp.instance.getString(R.string.taxi);

                    } else if (ttype == TransportType.RAIL_INCLINED) {

                        str = PoibaseApp.instance.getString(R.string.hover_train);

                    } else if (ttype == TransportType.AERIAL) {

                        str = PoibaseApp.instance.getString(R.string.funicular);

                    } else if (ttype == TransportType.BUS_RAPID) {

                        str = PoibaseApp.instance.getString(R.string.express_bus);

                    } else if (ttype == TransportType.RAIL_MONORAIL) {

                        str = PoibaseApp.instance.getString(R.string.monorail);

                    } else if (ttype == TransportType.FLIGHT) {

                        str = PoibaseApp.instance.getString(R.string.flight);

                    } else if (ttype == TransportType.WALK) {

                        str = PoibaseApp.instance.getString(R.string.on_foot);

                    } else {

                        str = PoibaseApp.instance.getString(R.string.unknown);

                    }

                    // Ride sections with a departure station get the station name appended to the
                    // title. Walking sections keep only the mode name.
                    if (!(section.getTransportType() == TransportType.WALK || section.getDeparture() == null || section.getDeparture().getStation() == null)) {
                        str = DebugLog.builderWith(str, " ").append(PoibaseApp.instance.getString(R.string.station_stop)).append(" ").append(section.getDeparture().getStation().getAddress().getName()).toString();
                    }
                    layerStationStop.setTitle(str);
                    String stationInfo = "";
                    // Times are shown as 24-hour HH:mm. Real-time departure and arrival times take
                    // precedence over scheduled ones.
                    SimpleDateFormat sdfStop = new SimpleDateFormat("HH:mm", Locale.US);
                    if (section.getDeparture() != null) {
                        if (section.getDeparture().getAccessPoint() != null) {
                            stationInfo = DebugLog.newBuilder("").append(PoibaseApp.instance.getString(R.string.name)).append(": ").append(section.getDeparture().getAccessPoint().getName()).append("\n").toString();
                        }
                        if (section.getTransportType() == TransportType.WALK) {

                            str = DebugLog.resourceWithBuilderAndSuffix(PoibaseApp.instance, R.string.start_time, DebugLog.newBuilder(stationInfo), " ");

                        } else {

                            str = DebugLog.resourceWithBuilderAndSuffix(PoibaseApp.instance, R.string.departure, DebugLog.newBuilder(stationInfo), " ");
                        }

                        if (section.getDeparture().getRealTimeInfo() != null) {
                            stationInfo = DebugLog.builderWith(str, "(").append(PoibaseApp.instance.getString(R.string.realtime)).append("): ").append(sdfStop.format(section.getDeparture().getRealTimeInfo().getDepartureTime())).append("\n").toString();
                        } else {
                            stationInfo = DebugLog.builderWith(str, ": ").append(sdfStop.format(section.getDeparture().getTime())).append("\n").toString();
                        }
                    }
                    // Every fare of the section adds one line with price, currency and name.
                    if (!(section.getFares() == null)) {
                        for (Fare tariff : section.getFares()) {
                            stationInfo = DebugLog.newBuilder(stationInfo).append(PoibaseApp.instance.getString(R.string.tariff)).append(": ").append(tariff.getPrice()).append(" ").append(tariff.getCurrency()).append(" ").append(tariff.getName()).append("\n").toString();

                        }
                    }
                    if (section.getTransportType() != TransportType.WALK) {
                        // The stop count shown is the number of intermediate stops minus one.
                        StringBuilder append2 = DebugLog.newBuilder(DebugLog.resourceWithBuilderAndSuffix(PoibaseApp.instance, R.string.after_entry, DebugLog.newBuilder(stationInfo), " ")).append(PoibaseApp.instance.getString(R.string.get_out_at)).append(" ").append(section.getIntermediateStops().size() - 1).append(". ");
                        String stationinfo2 = DebugLog.resourceWithBuilder(PoibaseApp.instance, R.string.stop, append2);
                        if (!(section.getArrival() == null || section.getArrival().getStation() == null)) {
                            if (section.getArrival().getRealTimeInfo() != null) {
                                stationinfo2 = DebugLog.builderWith(stationinfo2, " ").append(PoibaseApp.instance.getString(R.string.at)).append(" ").append(sdfStop.format(section.getArrival().getRealTimeInfo().getArrivalTime())).toString();
                            } else if (section.getArrival().getTime() != null) {
                                stationinfo2 = DebugLog.builderWith(stationinfo2, " ").append(PoibaseApp.instance.getString(R.string.at)).append(" ").append(sdfStop.format(section.getArrival().getTime())).toString();
                            }
                            stationinfo2 = DebugLog.builderWith(stationinfo2, " ").append(PoibaseApp.instance.getString(R.string.at_station)).append(" ").append(section.getArrival().getStation().getAddress().getName()).toString();
                        }
                        stationInfo = DebugLog.appendSuffix(stationinfo2, "\n");

                    }
                    layerStationStop.setDescription(stationInfo);
                    // The high z-index keeps transit markers above other map objects. The
                    // container is added to the map once, after all sections.
                    transportMarkerContainer.setZIndex(2000);
                    transportMarkerContainer.addMapObject(layerStationStop);
                }
            }
            map.addMapObject(transportMarkerContainer);
        }
    }


    /**
     * Drops a marker at pos, replacing the previous search marker. With adaptPosition the map is
     * only centered at zoom 17. Without it a route is calculated from the last location to pos.
     * Nothing happens when map is null.
     */
    public static void showSearchResult(Activity activity, Map map, final MapController poiMapController, GeoCoordinate pos, String markerinfo1, int zIndex, boolean adaptPosition, RecalcMode recalcMode) {
        String str = "search result: ";
        DebugLog.newBuilder(str).append(pos.toString()).toString();

        if (map != null) {
            if (adaptPosition) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Auto-follow is turned off on the UI thread so the camera stays on the
                        // result.
                        poiMapController.disableAutoFollow();
                    }
                });
                map.setCenter(pos, Map.Animation.BOW, 17.0d, 0.0f, -1.0f);
            }
            // The previous search marker is removed only while its weak reference still resolves.
            if (!(poiMapController.searchMarker == null || poiMapController.searchMarker.get() == null)) {
                map.removeMapObject(poiMapController.searchMarker.get());
            }
            // The controller holds the marker weakly. The local reference keeps it alive until the
            // map object added below does.
            MapMarker newMarker = new MapMarker(pos, new MapMarker().getIcon());
            poiMapController.searchMarker = new WeakReference<>(newMarker);
            newMarker.setTitle(markerinfo1);
            newMarker.setZIndex(zIndex);
            newMarker.resetVisibleMask(true);
            newMarker.setVisible(true);
            map.addMapObject(newMarker);
            poiMapController.showMarker(newMarker);
            if (!adaptPosition) {
                Location currentLocation = AppUtils.getLastLocation();
                if (currentLocation != null) {
                    List<RouteWaypoint> waypoints = new ArrayList<>(2);
                    waypoints.add(new RouteWaypoint(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude())));
                    waypoints.add(new RouteWaypoint(pos));
                    // Routes from the last fix to the result. The bearing rule is the same as in
                    // showAudioOutput.
                    calculateRoute2(activity, waypoints, currentLocation.hasSpeed() && currentLocation.hasBearing() && GeoUtils.msToKmh(currentLocation.getSpeed()) > 10.0d ? (int) currentLocation.getBearing() : 65535, recalcMode, false);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            poiMapController.disableAutoFollow();
                        }
                    });
                    // No GPS fix: the map jumps to the result and a missing-signal message is
                    // shown, and no route is calculated.
                    map.setCenter(pos, Map.Animation.LINEAR, 17.0d, 0.0f, -1.0f);
                    AppUtils.showMessageAsync(activity.getString(R.string.gps_signal_missing));
                }
            }
        }
    }


    /**
     * Forwards paused to clearPetrolRoute. Without a panel it does nothing.
     */
    public static void setGuidancePaused(boolean paused) {
        if (navigator != null) {
            navigator.clearPetrolRoute(paused);
        }
    }

    /**
     * Besides returning the map, each known activity refreshes its route display. Other activities
     * return null.
     */
    public static Map getMapFromActivity(Activity activity) {
        if (activity instanceof CockpitActivity) {
            CockpitActivity currentact = (CockpitActivity) activity;
            currentact.updateRoute();
            return currentact.getMap();
        } else if (activity instanceof POIbaseMainActivity) {
            POIbaseMainActivity currentact = (POIbaseMainActivity) activity;
            currentact.addRouteIfAvailable();
            return currentact.getMap();
        } else if (activity instanceof SearchResultActivity) {
            SearchResultActivity currentact = (SearchResultActivity) activity;
            currentact.showRoute();
            return currentact.getMap();
        }
        return null;
    }

    /**
     * Replaces the fuel panel for route. With cached settings the POI radius setting is used and
     * the detour is fixed at 12000. Otherwise the radius comes from the detour setting.
     */
    public static void createPetrolNavigator(Activity activity, Route route, boolean useCachedSettings) {
        if (navigator != null) {
            navigator.clearPetrolRoute(true);
        }
        int radius;
        if (useCachedSettings) {
            radius = RadiusPoisSetting.getInstance().getValue();
            DetourSecMaxSetting.getInstance().value = 12000;
        } else {
            Setting detourSetting = DetourSecMaxSetting.getInstance();
            // the allowed detour time decides the search radius along the route
            if (((Integer) detourSetting.getValue()).intValue() <= 300) {
                RouteRadius.getInstance().value = 1000;
            } else if (((Integer) detourSetting.getValue()).intValue() <= 600) {
                RouteRadius.getInstance().value = 2000;
            } else if (((Integer) detourSetting.getValue()).intValue() <= 900) {
                RouteRadius.getInstance().value = 4000;
            } else if (((Integer) detourSetting.getValue()).intValue() <= 1200) {
                RouteRadius.getInstance().value = 7500;
            } else if (((Integer) detourSetting.getValue()).intValue() <= 1500) {
                RouteRadius.getInstance().value = 10000;
            }
            // Detour 450 falls into the 600 band and gives a radius of 2000. A detour above 1500
            // leaves the previous RouteRadius value in place.
            radius = RouteRadius.getInstance().getValue();
        }
        // The new panel is shown at once, without starting guidance.
        navigator = new PetrolRouteInfoPanel(route, radius, useCachedSettings);
        navigator.showRoute(activity, false, false, false);
    }

    /**
     * Starts guidance on the panel. navigator must already exist, for example from
     * createPetrolNavigator.
     */
    public static void startNavigation(Activity activity, boolean restart, boolean useLastRequestedFuelDistance) {

        navigator.showRoute(activity, true, restart, useLastRequestedFuelDistance);
    }

    /**
     * Clears the old route and builds a plan from the waypoints and the current settings.
     * Pedestrians with offline access and transit allowed try the urban-mobility router first.
     * Every other case goes straight to calculateRoute.
     */
    public static void calculateRoute2(final Activity activity, List<RouteWaypoint> waypoints, int direction, final RecalcMode recalcMode, final boolean reduceStaffWork) {

        Map currentmap = getMapFromActivity(activity);
        // The old route and its maneuvers are dropped only when a map and a route both exist.
        // lastPosition is reset in every case.
        if (!(currentmap == null || RouteManager.currentRoute == null)) {
            currentmap.removeMapObject(RouteManager.currentRoute);
            RouteManager.currentRoute = null;
            RouteManager.routeElements = null;

            synchronized (lock) {
                RouteManager.maneuvers = null;
            }
        }
        lastPosition = null;
        final RoutePlan rp = new RoutePlan();
        RouteOptions routesettings = buildRouteOptions(activity);

        // direction is the start heading set on the route options: a bearing, or 65535 from
        // callers that have no usable heading.
        routesettings.setStartDirection(direction);
        rp.setRouteOptions(routesettings);
        for (RouteWaypoint wp : waypoints) {
            rp.addWaypoint(wp);
        }

        if (AppUtils.isOfflineAccess() && routesettings.getTransportMode() == RouteOptions.TransportMode.PEDESTRIAN && !AppSettings.avoidPublicTransit.get()) {
            FrameLayout route_infos_general = (FrameLayout) activity.findViewById(R.id.route_infos);
            FrameLayout route_infos_update = (FrameLayout) activity.findViewById(R.id.route_infos_update);
            FrameLayout route_choose_destination = (FrameLayout) activity.findViewById(R.id.route_choosedestination);
            final TextView textProgress = route_choose_destination != null ? (TextView) route_choose_destination.findViewById(R.id.txt_choosedest) : null;
            // Hides both info panels and shows a 0% progress text while the transit calculation
            // runs.
            if (route_choose_destination != null) {
                route_infos_general.setAlpha(0.0f);

                route_infos_update.setAlpha(0.0f);

                textProgress.setText("0%");
                textProgress.postInvalidate();

                route_choose_destination.setVisibility(View.VISIBLE);
            }


            UMRouter myUMRoutingInstance = new UMRouter();
            myUMRoutingInstance.calculateRoute(rp, new UMRouter.Listener() {
                @Override
                public void onProgress(int percent) {


                    if (textProgress != null) {
                        textProgress.setText(percent + "%");
                        textProgress.postInvalidate();
                    }
                    String str2 = "route calc: ";
                    DebugLog.logInt(str2, percent);
                }

                @Override
                public void onCalculateRouteFinished(UMCalculateResult UMCalculateResult, com.here.android.mpa.urbanmobility.ErrorCode errorCode) {


                    if (textProgress != null) {

                        if (activity instanceof POIbaseMainActivity) {
                            textProgress.setText(R.string.search_dest);

                        } else {
                            textProgress.setText(R.string.set_destination);

                        }
                    }


                    // Only an error-free result with a usable first route is installed.
                    // onRouteCalculated relies on this check.
                    if (errorCode == com.here.android.mpa.urbanmobility.ErrorCode.NONE && !UMCalculateResult.getResults().isEmpty() && (UMCalculateResult.getResults().get(0).getRoute() != null || UMCalculateResult.getResults().get(0).getUMRoute() != null)) {
                        RouteManager.onRouteResult(activity, null, null, UMCalculateResult, errorCode, recalcMode);
                    } else {
                        // Any transit failure falls back to the core router with the same plan.
                        RouteManager.calculateRoute(activity, rp, 0, null, recalcMode, reduceStaffWork);
                        String str2 = "Fehler bei Routenberechnung: ";
                        DebugLog.newBuilder(str2).append(errorCode.name()).toString();
                    }

                }
            });
        } else {

            RouteManager.calculateRoute(activity, rp, 0, null, recalcMode, reduceStaffWork);
        }
    }

    /**
     * Starts a core-router calculation on a new thread through RouteCalcTask. The request is
     * dropped when activity is null or the shared router is busy. api, callback and recalcMode are
     * passed to the task unchanged.
     */
    public static void calculateRoute(Activity activity, RoutePlan rp, int api, RouteCallback callback, RecalcMode recalcMode, boolean reduceStaffWork) {

        if (activity == null) {
            return;
        }


        try {
            // A request made while a calculation runs is not queued; it is lost.
            if ((RouteManager.coreRouter != null) && RouteManager.coreRouter.isBusy()) {

                return;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        FrameLayout route_infos_general = (FrameLayout) activity.findViewById(R.id.route_infos);
        FrameLayout route_infos_update = (FrameLayout) activity.findViewById(R.id.route_infos_update);
        FrameLayout route_choose_destination = (FrameLayout) activity.findViewById(R.id.route_choosedestination);
        final TextView textProgress = route_choose_destination != null ? (TextView) route_choose_destination.findViewById(R.id.txt_choosedest) : null;
        // Progress is shown in the choose-destination text when the layout has it. Otherwise a
        // progress dialog is used below.
        if (route_choose_destination != null) {
            route_infos_general.setAlpha(0f);
            route_infos_update.setAlpha(0f);
            textProgress.setText("0%");
            route_choose_destination.setVisibility(View.VISIBLE);
            textProgress.postInvalidate();
        }


        try {
            if ((textProgress == null) && (activity instanceof BaseActivity)) {
                ((BaseActivity) activity).toggleProgressDialog(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new RouteCalcTask(rp, activity, api, reduceStaffWork, textProgress, callback, recalcMode)).start();
    }

    /**
     * Starts a PetrolPriceTask thread only when a fuel panel and a fuel origin position exist.
     */
    public static void startGuidanceThread(final Activity activity) {
        if (navigator != null && RouteOrigin.getCurrentPosition() != null) {
            new Thread(new PetrolPriceTask(navigator, activity)).start();
        }
    }

    /**
     * Adds the phonetic codes of catname's words to indextable. A code maps to a set of category
     * ids. With iscategory false, id itself is added and must parse as an integer. With iscategory
     * true, the ids of the group's offline categories are added.
     */
    public static void indexPhonetic(String catname, String id, boolean iscategory, androidx.collection.SimpleArrayMap<String, Object> indextable, ArrayList<CategoryGroup> groups, CategoryFilter filter) {
        if (catname == null) {
            return;
        }

        PhoneticEncoder phonetic = new PhoneticEncoder();

        phonetic.mode = 6;
        String[] split = catname.split(" ");
        for (String str : split) {
            // A word is indexed only if it has at least 4 characters, contains no digit and is not
            // the localized word for "without" or "all". "24h" is skipped because it contains a
            // digit.
            if (str.length() >= 4 && str.matches(".*\\d+(\\.\\d+)?.*") == false && (str.compareToIgnoreCase(PoibaseApp.instance.getString(R.string.without)) != 0) && (str.compareToIgnoreCase(PoibaseApp.instance.getString(R.string.all)) != 0)) {
                String code=phonetic.encode(str);
                // Codes of one character or less are not indexed.
                if (code != null && code.length() > 1) {
                    Object indexed = indextable.getOrDefault(code, null);
                    HashSet<Integer> currentcode;
                    // An existing set is extended, so words from different names with the same
                    // code share one id set.
                    if (indexed != null) {

                        currentcode = (HashSet<Integer>) indexed;

                    } else {
                        currentcode = new HashSet<Integer>(30);
                    }
                    if (!iscategory) {
                        String str3 = "phonetic category: " + catname + ": " + str + ": " + code;
                        currentcode.add(Integer.valueOf(id));
                    } else {
                        String str3 = "phonetic group: " + catname + ": " + str + ": " + code;
                        for (Category poi : PoiServerClient.instance.getOfflineCategories(groups, id, filter.loadedIds)) {
                            currentcode.add(poi.poiId);
                        }
                    }
                    // Stores the set back under its code. A newly created set only becomes part of
                    // the index here.
                    indextable.put(code, currentcode);

                }
            }
        }
    }

    /**
     * Walks the group tree depth-first. Each group's name in the app language, and the name of
     * each category it grants, is indexed. The walk stops at null subgroup lists.
     */
    public static void indexPlaces(ArrayList<CategoryGroup> allSearchKeys, androidx.collection.SimpleArrayMap<String, Object> indextable, CategoryFilter filter) {
        if (allSearchKeys == null) {
            return;
        }

        for (CategoryGroup categoryGroup : allSearchKeys) {

            indexPhonetic(categoryGroup.names.get(AppUtils.getLanguageCode()), categoryGroup.id, true, indextable, allSearchKeys, filter);
            for (CategoryGroup.Permission catid : categoryGroup.rights) {
                Category place = CacheManager.poiCache.getPoi(catid.categoryId.intValue());
                if (place != null) {

                    indexPhonetic(place.name, Integer.toString(place.poiId), false, indextable, allSearchKeys, filter);
                }
            }
            indexPlaces(categoryGroup.groups, indextable, filter);
        }
    }

    /**
     * Returns true for any error code other than NONE, after hiding the progress dialog and
     * telling the user. Network, unknown and not-allowed errors with offline access retry the
     * search offline. Every other error shows "address not found".
     */
    public static boolean handleSearchError(ErrorCode errorCode, final BaseActivity activity, Map map, MapController poiMapController, List<String> filter, int callmode) {
        boolean errorcatched = false;
        if (errorCode != ErrorCode.NONE) {
            errorcatched = true;
        }
        if (errorcatched) {
            String str2 = errorCode.toString();
            activity.toggleProgressDialog(false);
            // Only callmode values below 3 retry. The retry itself uses 4, so a second failure
            // cannot loop.
            if ((errorCode == ErrorCode.NETWORK_COMMUNICATION || errorCode == ErrorCode.NETWORK_REQUIRED || errorCode == ErrorCode.UNKNOWN || errorCode == ErrorCode.OPERATION_NOT_ALLOWED) && callmode < 3) {
                if ((AppUtils.isOfflineAccess())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PoibaseApp.instance, R.string.switch_to_offline_search, Toast.LENGTH_LONG).show();
                        }
                    });
                    RouteManager.searchNearby(activity, map, poiMapController, filter, 4);
                } else {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showMessageAsync(activity.getString(R.string.searchNeedsPROPlus));
                        }
                    });
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showMessageAsync(activity.getString(R.string.address_not_found));
                    }
                });
            }
        }
        return errorcatched;
    }

    /**
     * Receives a finished calculation with the same arguments as onRouteResult.
     */
    public interface RouteCallback {
        void onRouteResult(Activity activity, List<RouteResult> list, RoutingError routingError, UMCalculateResult result, com.here.android.mpa.urbanmobility.ErrorCode errorCode, RecalcMode recalcMode);
    }

    /**
     * YES allows the fuel-stop dialog for a new route. IF_EXISTING_NOT_ON_CUR_ROUTE moves an
     * active fuel plan onto a rerouted route. NO triggers neither.
     */
    public enum RecalcMode {
        YES,
        NO,
        IF_EXISTING_NOT_ON_CUR_ROUTE
    }

    /**
     * Result of getRouteProgress. index is the maneuver entry's index or -1, and distance is set
     * only when a maneuver was found.
     */
    public static class RouteProgress {
        public int distance;
        public int index;
    }

    /**
     * A matched position on the route: the route element, the cumulative distance at that
     * element's end, and its index in routeElements.
     */
    public static class RoutePoint {
        public RouteElement element;
        public int distance;
        public int index;

        public RoutePoint(RouteElement roadElement, int transitDistance, int roadindex) {
            this.element = roadElement;
            this.distance = transitDistance;
            this.index = roadindex;
        }
    }

    /**
     * Entry of roadIndex: the element's position in routeElements and the rounded cumulative
     * length up to that element's end.
     */
    public static class RoadInfo {
        public int distance;
        public int index;

        public RoadInfo(int index, int sumDistance) {
            this.index = index;
            this.distance = sumDistance;
        }
    }


}
