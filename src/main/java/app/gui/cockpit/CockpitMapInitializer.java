/*
 * Wires a CockpitActivity to its map once the map engine is ready. run hops onto the UI thread and
 * starts the fragment's engine init. The completion callback then fills the activity's shared
 * fields (map, overlay, marker images, cockpitHelper) in an order later steps depend on.
 * cockpitHelper must exist before the transform and gesture listeners fire, since each of them
 * dereferences it. Its mode listener persists the mode and re-centers and re-tilts the map on
 * every change. The final steps place the camera at the best known location, load tiles, restore
 * the saved mode and move the position marker.
 */
package app.gui.cockpit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapProxyObject;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;

import poi.cache.CacheManager;
import poi.cache.MapLayerCache;
import app.destinations.AppUtils;
import app.destinations.DestinationDbHelper;
import app.destinations.GeoUtils;
import app.destinations.InfoBubbleMarker;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;
import app.destinations.WarnerRouteManager;
import app.marker.InfoBubble;
import app.poi.core.model.Poi;
import app.settings.AppSettings;

import app.util.DebugLog;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.gui.MapScaleView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Initializes the HERE map of {@link CockpitActivity}: map widgets, traffic, scheme,
 * position marker, map mode listener, transform and gesture listeners and the
 * initial camera position.
 *
 * <p>Usage:
 * <pre>{@code
 * new CockpitMapInitializer(activity).run();
 * }</pre>
 */
public class CockpitMapInitializer implements Runnable {

    /**
     * Every step reads and writes fields of this activity directly; the initializer keeps no state
     * of its own.
     */
    public final CockpitActivity activity;

    /**
     * Creates a new initializer bound to the given activity.
     *
     * @param activity the CockpitActivity being initialized.
     */
    public CockpitMapInitializer(final CockpitActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the map initialization sequence on the main UI thread.
     */
    @Override
    public void run() {

        // The whole sequence is posted to the UI thread, so run may be called from a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Initialization is asynchronous: nothing below runs until the engine reports
                // completion, and the activity's map field stays unset until then.
                activity.mapFragment.init(
                        PoibaseApp.buildEngineContext(activity),
                        new OnEngineInitListener() {
                            @Override
                            public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {

                                // Released before the error check, so this happens whether
                                // initialization succeeded or failed.
                                PoibaseApp.instance.releaseMapLatch();

                                if (error == OnEngineInitListener.Error.NONE) {

                                    // If getMap returns null even after a successful init, all
                                    // setup below is skipped.
                                    activity.map = activity.mapFragment.getMap();
                                    if (activity.map != null) {

                                        ((MapScaleView) activity.findViewById(R.id.map_scale_view)).setMap(activity.map);
                                        // Created before cockpitHelper so it can be passed to the
                                        // MapController constructor; the gesture handlers later
                                        // show markers on it.
                                        activity.mapOverlay = new InfoBubbleMarker(activity, activity.map);

                                        // Traffic visibility is only touched with offline access;
                                        // otherwise the map keeps its default. When traffic is
                                        // shown, the layer's display filter is set to high
                                        // severity.
                                        if (AppUtils.isOfflineAccess()) {
                                            if (AppSettings.showTraffic.isEnabled()) {
                                                activity.map.setTrafficInfoVisible(true);
                                                activity.map.getMapTrafficLayer().setDisplayFilter(TrafficEvent.Severity.HIGH);
                                            } else {
                                                activity.map.setTrafficInfoVisible(false);
                                            }
                                        }
                                        activity.warningContainer = null;

                                        // Kartenschema setzen
                                        if (AppSettings.mapScheme == 4) {
                                            // Scheme 4 needs both a service binder and a last
                                            // location before the position is handed to
                                            // updateMapScheme; without either, the scheme is left
                                            // as is. Values 1 and 2 set fixed day and night
                                            // schemes, and any other value changes nothing.
                                            if (activity.serviceBinder != null) {
                                                android.location.Location loc = activity.serviceBinder.getLastLocation();
                                                if (loc != null) {
                                                    if (AppUtils.updateMapScheme(activity.map, loc.getLatitude(), loc.getLongitude(), 0)) {
                                                        // lastAnnounceTime is only stamped when
                                                        // updateMapScheme reports true.
                                                        activity.lastAnnounceTime = AppUtils.getTimeOrDefault(new Date(), 0);
                                                    }
                                                }
                                            }
                                        } else if (AppSettings.mapScheme == 1) {
                                            activity.map.setMapScheme("normal.day");
                                        } else if (AppSettings.mapScheme == 2) {
                                            activity.map.setMapScheme("normal.night");
                                        }

                                        // --- Position-Marker-Icon ---
                                        activity.markerImage = new Image();
                                        // Both bitmaps are kept on the activity so the mode
                                        // listener can later rotate whichever one flatMarker
                                        // selects.
                                        activity.markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker);
                                        activity.markerBitmap3d = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker_3d);
                                        // flatMarker picks the bitmap here and the tilt used
                                        // further down: 0 when flat, 73 otherwise.
                                        if (!activity.flatMarker) {
                                            activity.markerImage.setBitmap(activity.markerBitmap3d);
                                        } else {
                                            activity.markerImage.setBitmap(activity.markerBitmap);
                                        }

                                        // Runs only after markerImage has a bitmap.
                                        activity.updatePositionMarker();

                                        // Cockpit-Helfer anlegen
                                        activity.cockpitHelper = new MapController(activity, activity.map, activity.mapOverlay, true);
                                        WarnerRouteManager.instance.refreshRoutes();
                                        activity.cockpitHelper.tileFlags = 5000;
                                        // MapController fires this on mode changes, for example
                                        // from the mode-cycle button, after bumping its own
                                        // mapMode.
                                        activity.cockpitHelper.mapModeListener = new MapController.MapModeListener() {
                                            @Override
                                            public void onMapModeChanged(int mapMode) {

                                                DebugLog.logValue("mapModeListener to: ", mapMode);
                                                // Logging only tells manual from automatic
                                                // switching; both paths continue the same way.
                                                if (activity.cockpitHelper.manualMapMode) {
                                                    DebugLog.logMessage("Kartenmodus: ", "Hand weg");
                                                } else {
                                                    DebugLog.logMessage("Kartenmodus: ", "Umschaltung");
                                                }

                                                // save for next time
                                                AppSettings.lastCockpitMode = mapMode;
                                                // apply writes in the background; the in-memory
                                                // AppSettings value is what setMapMode reads at the
                                                // end of initialization.
                                                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("key_last_cockpit_mode", AppSettings.lastCockpitMode).apply();

                                                activity.setMapMode(mapMode);
                                                // With rotation reset to 0, the icon is applied
                                                // unrotated. When rotateWithBearing is on, the
                                                // bearing is shown through the map orientation set
                                                // below instead.
                                                activity.markerRotation = 0;
                                                activity.loadMarkerIcons();
                                                if (!activity.flatMarker) {
                                                    activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap3d, activity.markerRotation));
                                                } else {
                                                    activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap, activity.markerRotation));
                                                }

                                                // If no position marker exists yet, only markerImage
                                                // is updated.
                                                if (activity.positionMarker != null) {
                                                    activity.positionMarker.setIcon(activity.markerImage);
                                                }

                                                // --- Flag zum Prüfen, ob wir eine valide GPS-Position haben ---
                                                GeoCoordinate centerGc = null;

                                                // --- Versuche, aktuelle Location aus dem Service zu holen ---
                                                float bearingDeg = 0f;
                                                // Only the service's last location is used here;
                                                // unlike the start position below, there is no
                                                // AppUtils or map-center fallback.
                                                android.location.Location loc = (activity.serviceBinder != null) ? activity.serviceBinder.getLastLocation() : null;
                                                if (loc != null) {
                                                    centerGc = new GeoCoordinate(loc.getLatitude(), loc.getLongitude());
                                                    bearingDeg = loc.getBearing();
                                                }

                                                // --- Auf gefundene Position zentrieren und Drehung/Tilt neu setzen ---
                                                if (centerGc != null) {
                                                    // With a fix, the map animates to it at the current
                                                    // zoom. It is turned to the bearing when
                                                    // rotateWithBearing is set and to 0 otherwise, and
                                                    // tilted unless flatMarker.
                                                    activity.map.setCenter(
                                                            centerGc,
                                                            Map.Animation.LINEAR, // Animation for slide effect
                                                            -1.0f, // Same zoom level
                                                            activity.rotateWithBearing ? bearingDeg : 0f, // Drehung
                                                            activity.flatMarker ? 0f : 73.f // Neigung
                                                    );
                                                } else {
                                                    // Kein GPS-Fix: nur Drehung/Tilt anpassen
                                                    activity.map.setOrientation(activity.rotateWithBearing ? bearingDeg : 0f);
                                                    // Without a fix bearingDeg stays 0, so the
                                                    // orientation becomes 0 whether or not
                                                    // rotateWithBearing is set.
                                                    activity.map.setTilt(activity.flatMarker ? 0f : 73.f, Map.Animation.LINEAR);
                                                }
                                            }
                                        };


                                        // Each finished pan or zoom reloads tiles for the new
                                        // bounding box on a fresh thread, keeping that work off
                                        // the UI thread. A burst of transforms starts one thread
                                        // per transform end.
                                        activity.map.addTransformListener(new Map.OnTransformListener() {
                                            @Override
                                            public void onMapTransformStart() {
                                            }

                                            @Override
                                            public void onMapTransformEnd(MapState mapState) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.cockpitHelper.refreshTiles(activity.map.getBoundingBox(), false);
                                                    }
                                                }).start();
                                            }
                                        });

                                        // Gestures are registered only when the fragment exposes a
                                        // MapGesture; otherwise long press and marker taps do
                                        // nothing.
                                        if (activity.mapFragment.getMapGesture() != null) {
                                            activity.mapFragment.getMapGesture().addOnGestureListener(new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
                                                @Override
                                                public boolean onLongPressEvent(PointF pointF) {

                                                    // Only one search marker is kept. The previous one,
                                                    // if still referenced, is removed from the map
                                                    // before a new one is placed.
                                                    if (activity.cockpitHelper.searchMarker != null && activity.cockpitHelper.searchMarker.get() != null) {
                                                        activity.map.removeMapObject(activity.cockpitHelper.searchMarker.get());
                                                    }

                                                    // If pixelToGeo gives no coordinate for the touched
                                                    // point, a failure dialog is shown instead of a
                                                    // marker.
                                                    GeoCoordinate touchLocation = activity.map.pixelToGeo(pointF);
                                                    if (touchLocation != null) {
                                                        // The icon comes from a throwaway default MapMarker.
                                                        // The marker is titled, given the highest z-index
                                                        // and made visible on all zoom levels.
                                                        MapMarker newMarker = new MapMarker(touchLocation, new MapMarker().getIcon());
                                                        // Held weakly, so readers check both the reference
                                                        // and get() for null.
                                                        activity.cockpitHelper.searchMarker = new WeakReference<MapMarker>(newMarker);
                                                        String text = activity.getString(R.string.destination_from_map);
                                                        newMarker.setTitle(text);
                                                        newMarker.setZIndex(Integer.MAX_VALUE);
                                                        newMarker.resetVisibleMask(true);
                                                        newMarker.setVisible(true);
                                                        activity.map.addMapObject(newMarker);
                                                        if (activity.mapOverlay != null)
                                                            activity.mapOverlay.show(newMarker);

                                                    } else {
                                                        AppUtils.showInfoDialog(activity, activity.getString(R.string.setposition_frommap_failed));
                                                    }
                                                    // Returning true consumes the long press.
                                                    return true;
                                                }

                                                @Override
                                                public boolean onMapObjectsSelected(List<ViewObject> list) {
                                                    // The loop handles at most one marker: a handled
                                                    // marker returns true at once. Skipped markers and
                                                    // traffic events let the loop go on.
                                                    for (ViewObject viewObject : list) {
                                                        // ordinal 1 is the proxy object type (e.g. traffic events)
                                                        if (viewObject.getBaseType().ordinal() != 1) {
                                                            // Only exact MapMarker instances are handled;
                                                            // subclasses and other non-proxy objects fall
                                                            // through to continue.
                                                            if (viewObject.getClass() == MapMarker.class) {
                                                                MapLayerCache layers = CacheManager.mapLayerCache;
                                                                MapMarker marker = (MapMarker) viewObject;
                                                                // A marker that is neither found in the layer cache
                                                                // nor titled is ignored, without vibration.
                                                                if (layers.findLayer(marker) == null && marker.getTitle() == null) {
                                                                    continue;
                                                                }
                                                                // A 50 ms vibration confirms the selection before
                                                                // any action runs.
                                                                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                                                                vibrator.vibrate(50);
                                                                // The long-press search marker opens the route
                                                                // action menu from the current location to it and is
                                                                // stored as a destination.
                                                                if (activity.cockpitHelper.searchMarker != null && activity.cockpitHelper.searchMarker.get() != null
                                                                        && marker == activity.cockpitHelper.searchMarker.get()) {
                                                                    if (activity.mapOverlay != null)
                                                                        activity.mapOverlay.show(marker);
                                                                    new StyledAlertBuilder(activity);
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            // The route menu and the saved destination both need
                                                                            // a last location; without one only a missing-GPS
                                                                            // message is shown and nothing is stored.
                                                                            Location loc = AppUtils.getLastLocation();
                                                                            if (loc != null) {
                                                                                AppUtils.showRouteActionMenu(activity, loc.getLatitude(), loc.getLongitude(), activity.cockpitHelper.searchMarker.get().getCoordinate().getLatitude(), activity.cockpitHelper.searchMarker.get().getCoordinate().getLongitude());
                                                                                DestinationDbHelper db = new DestinationDbHelper(activity);
                                                                                // createDestination takes longitude before latitude,
                                                                                // the reverse of the route menu call above.
                                                                                db.saveDestination(db.createDestination(activity.cockpitHelper.searchMarker.get().getCoordinate().getLongitude(), activity.cockpitHelper.searchMarker.get().getCoordinate().getLatitude(), activity.cockpitHelper.searchMarker.get().getTitle(), System.currentTimeMillis()));
                                                                            } else {
                                                                                AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.gps_signal_missing));
                                                                            }
                                                                        }
                                                                    });
                                                                } else if (CacheManager.mapLayerCache.findLayer(marker) != null) {
                                                                    // A cached marker leads to its POI through its
                                                                    // InfoBubble. The panel opens and the map recenters
                                                                    // on the POI, with -1 passed for zoom, orientation
                                                                    // and tilt.
                                                                    InfoBubble bubble = CacheManager.mapLayerCache.findLayer(marker);
                                                                    Poi poi = null;
                                                                    if (bubble != null) {
                                                                        poi = bubble.getPoi();
                                                                    }
                                                                    if (poi != null) {
                                                                        activity.toggleInfoPanel(Boolean.TRUE, poi, AppSettings.poiDetailsSize);
                                                                        activity.map.setCenter(
                                                                                new GeoCoordinate(poi.latitude, poi.longitude),
                                                                                Map.Animation.LINEAR, // Animation for slide effect
                                                                                -1.0f, // Same zoom level
                                                                                -1,
                                                                                -1
                                                                        );
                                                                    }
                                                                } else {
                                                                    // Any other titled marker gets a temporary Poi built
                                                                    // from its title, description and coordinate, so the
                                                                    // same info panel can show it. Here the map
                                                                    // recenters before the panel opens, the reverse
                                                                    // order of the cached case.
                                                                    Poi poi = new Poi();
                                                                    poi.label = marker.getDescription();
                                                                    poi.name = marker.getTitle();
                                                                    poi.latitude = marker.getCoordinate().getLatitude();
                                                                    poi.longitude = marker.getCoordinate().getLongitude();
                                                                    activity.map.setCenter(
                                                                            new GeoCoordinate(poi.latitude, poi.longitude),
                                                                            Map.Animation.LINEAR, // Animation for slide effect
                                                                            -1.0f, // Same zoom level
                                                                            -1,
                                                                            -1
                                                                    );
                                                                    activity.toggleInfoPanel(Boolean.TRUE, poi, AppSettings.poiDetailsSize);
                                                                }
                                                                return true;
                                                            }
                                                            continue;
                                                        }
                                                        // Reached only for proxy-type objects. Each traffic
                                                        // event shows its text as a long toast and the loop
                                                        // continues, so several events can each raise a
                                                        // toast.
                                                        MapProxyObject dynamicMapObjectProxy = (MapProxyObject) viewObject;
                                                        if (dynamicMapObjectProxy.getType() == MapProxyObject.Type.TRAFFIC_EVENT) {
                                                            com.here.android.mpa.mapping.TrafficEvent trafficEvent =
                                                                    ((TrafficEventObject) dynamicMapObjectProxy).getTrafficEvent();
                                                            Toast.makeText(
                                                                    activity.getApplicationContext(),
                                                                    trafficEvent.getEventText(),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    // Selection is always reported as consumed, even
                                                    // when nothing in the list was handled.
                                                    return true;
                                                }

                                                @Override
                                                public void onMultiFingerManipulationStart() {
                                                    // In automatic mode a touch turns auto-follow off;
                                                    // in manual mode it calls startAutoCountdown
                                                    // instead.
                                                    if (!activity.cockpitHelper.manualMapMode) {
                                                        activity.cockpitHelper.disableAutoFollow();
                                                    } else {
                                                        activity.cockpitHelper.startAutoCountdown();
                                                    }
                                                    super.onMultiFingerManipulationStart();
                                                }

                                                @Override
                                                public void onPanStart() {
                                                    // Panning reuses the multi-finger handling, so
                                                    // super.onMultiFingerManipulationStart also runs
                                                    // before super.onPanStart.
                                                    onMultiFingerManipulationStart();
                                                    super.onPanStart();
                                                }

                                                @Override
                                                public boolean onTapEvent(PointF pointF) {
                                                    if (!activity.cockpitHelper.manualMapMode) {
                                                        activity.cockpitHelper.disableAutoFollow();
                                                    } else {
                                                        activity.cockpitHelper.startAutoCountdown();
                                                    }
                                                    // Returning false leaves the tap unconsumed.
                                                    return false;
                                                }

                                            }, 1000, false);

                                        }


                                        // Startposition der Karte bestimmen
                                        GeoCoordinate centerGc = null;
                                        // The start position falls back in order: service
                                        // location, then AppUtils last location, then the map's
                                        // current center. Only if all three are missing is the
                                        // camera left unmoved.
                                        android.location.Location loc = activity.serviceBinder != null
                                                ? activity.serviceBinder.getLastLocation()
                                                : null;
                                        if (loc == null)
                                            loc = AppUtils.getLastLocation();
                                        if (loc != null)
                                            centerGc = new GeoCoordinate(loc.getLatitude(), loc.getLongitude());
                                        // Falls weder Service noch AppUtils etwas liefert, bisheriges Map-Center nehmen
                                        if (centerGc == null && activity.map != null)
                                            centerGc = activity.map.getCenter();

                                        if (centerGc != null) {
                                            // The camera jumps without animation to zoom 15 with
                                            // orientation 0, using the same flatMarker tilt rule
                                            // as the mode listener.
                                            activity.map.setCenter(
                                                    centerGc,
                                                    Map.Animation.NONE,
                                                    15.0,
                                                    0.0f,
                                                    activity.flatMarker ? 0f : 73.f);
                                        }

                                        // The initial bounding box is loaded once on this thread;
                                        // later loads come from the transform listener on worker
                                        // threads.
                                        activity.cockpitHelper.refreshTiles(activity.map.getBoundingBox(), false);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses the mode last saved by the mode listener,
                                                // restoring the previous cockpit mode.
                                                activity.cockpitHelper.setMapMode(AppSettings.lastCockpitMode);
                                                activity.updateRoute();
                                            }
                                        });

                                        // centerGc can still be null here if neither a location
                                        // nor a map center was found; it is passed to moveMarker
                                        // as is.
                                        activity.moveMarker(centerGc);
                                        if (activity.serviceBinder != null)
                                            activity.serviceBinder.service.resumeIfPending();
                                        RouteManager.detachFromActivity(activity);
                                    }
                                } else {
                                    error.name();
                                    // On failure nothing else is set up: map and cockpitHelper
                                    // stay unset, and none of the listeners above are registered.
                                    System.out.println("ERROR: Cannot initialize Map Fragment");
                                }
                            }
                        });
            }
        });
    }
}
