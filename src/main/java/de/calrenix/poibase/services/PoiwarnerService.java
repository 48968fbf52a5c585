/*
 * Runs as an Android service that takes positions from the positioning manager and turns them into
 * voice guidance, speed-limit signs and warnings, and POI alerts. The alerts are shown in a
 * floating overlay widget or passed to listeners that bound clients set through LocalBinder.
 * onStartCommand starts positioning, or defers it through startState and the pending fields until
 * the map engine is initialized. positionUpdateListener throttles positions, feeds the electronic
 * horizon and calls handleLocation, which works under updateLock: it announces maneuvers, snaps
 * the position to the road, calls updateSpeedWarning, checks route progress and starts a
 * SpeedcamUpdater whose alerts come back through onAlertMessage to showPoiAlerts on the main
 * thread. Much state is static (lastLocation, overlayWidget, horizon, off-screen map), so it is
 * shared across instances and with other classes; whenever warningListener is set, speed
 * information goes to it instead of to the overlay widget.
 */
package de.calrenix.poibase.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Identifier;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.MatchedGeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.electronic_horizon.DataNotReadyException;
import com.here.android.mpa.electronic_horizon.ElectronicHorizon;
import com.here.android.mpa.electronic_horizon.Link;
import com.here.android.mpa.electronic_horizon.MapAccessor;
import com.here.android.mpa.electronic_horizon.PathTree;
import com.here.android.mpa.electronic_horizon.Position;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapOffScreenRenderer;
import com.here.android.mpa.prefetcher.MapDataPrefetcher;
import com.here.android.mpa.routing.Maneuver;

import de.calrenix.poibase.app.PoibaseApp;

import app.petrol.routeinfo.RouteOrigin;
import app.destinations.RouteManager;
import app.destinations.AppUtils;
import app.destinations.WarnerRouteManager;
import app.destinations.GeoUtils;
import app.destinations.NotificationChannels;
import app.destinations.RecentLocationBuffer;
import app.destinations.AccessRules;
import app.poi.core.model.Poi;
import app.poi.model.OfferParser;
import app.poi.model.Category;
import app.settings.AppSettings;
import app.settings.AutoStartReceiver;
import app.settings.PoiAlert;
import app.settings.WarningManager;
import app.settings.SpeedcamUpdater;
import app.gui.cockpit.OverlayWidget;
import poi.cache.CacheManager;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Service, der Positionen verarbeitet und daraus Ansagen, Tempolimit-Anzeigen
 * und POI-Warnungen im Overlay-Widget erzeugt.
 */
public class PoiwarnerService extends Service {

	/**
	 * Returned from onBind; clients reach this instance through it and register their listeners.
	 */
	public IBinder binder = new LocalBinder();

	/**
	 * When set, speed-sign and approach updates go here and the overlay widget's speed displays
	 * are left untouched.
	 */
	public WarningListener warningListener; // kann null sein
	/**
	 * Handed to each SpeedcamUpdater as its callback in handleLocation.
	 */
	public AlertListener alertListener; // kann null sein
	/**
	 * Receives each processed location together with its road element and route point.
	 */
	public PositionListener positionListener; // kann null sein

	/**
	 * 0 before any start, 1 when a start was requested before the map engine was initialized
	 * (resumeIfPending then starts), 2 once positioning was started; it stays unchanged when
	 * fine-location permission is missing.
	 */
	public int startState = 0;
	/**
	 * Starts at construction time, so a position arriving within 800 ms of creation is ignored.
	 */
	public long lastUpdateTime = SystemClock.elapsedRealtime();
	public Timer hideTimer = null;
	/**
	 * Guards every read and write of hideTimer, which the timer's own callback clears from the
	 * main thread.
	 */
	public final Object timerLock = new Object();
	/**
	 * Shared by renderMapAround and prefetchMapData so that only one map-data request runs at a
	 * time; the render thread, a prefetch error or a prefetch status other than in-progress clears
	 * it.
	 */
	public volatile boolean requestInFlight = false;

	/**
	 * Created lazily on the first valid position for purchased users; it and pathTree are read and
	 * written under horizonLock.
	 */
	public static ElectronicHorizon electronicHorizon;
	public static PathTree pathTree;

	/**
	 * Written at the end of updateSpeedWarning whenever an element was given.
	 */
	public RoadElement lastRoadElement;
	/**
	 * Starts as bounds that contain only the point (90, 0); resetBounds restores exactly this
	 * value.
	 */
	public static LatLngBounds bounds = new LatLngBounds.Builder()
			.include(new LatLng(90, 0)).build();
	/**
	 * -1 means no speeding warning is active; otherwise it holds the m/s limit at which the
	 * warning sound was last considered, so the sound is considered once per limit value.
	 */
	public float lastOverlaySpeed = -1;


	/**
	 * Location der letzten Positionsmeldung. Wird z.B. dafuer verwendet,
	 * die letzte Position zu erhalten, wenn die Positionierung noch nicht
	 * gestartet wurde, aktuelle Daten aber benoetigt werden.  
	 */
	public static volatile Location lastLocation = null;
	// Verhindert, dass Positionen parallel verarbeitet werden
	public static Semaphore updateLock = new Semaphore(1);
	// Wenn Map nicht gleich verfuegbar ist
	public static boolean mapPending = false;
	/**
	 * Set in onStartCommand only while the map engine is not initialized, together with
	 * mapPending; otherwise it is cleared right away.
	 */
	public static PositioningManager.OnPositionChangedListener pendingPositionListener = null;
	public static MapDataPrefetcher.Adapter pendingPrefetchAdapter = null;
	/**
	 * Protects electronicHorizon and pathTree between the position listener, the horizon callback
	 * and findRouteLink.
	 */
	public static final Object horizonLock = new Object();
	public static boolean enabled = false;

	/**
	 * Reset on each onStartCommand and set once the background-activation sound or vibration is
	 * triggered, so it fires at most once per start.
	 */
	public static boolean backgroundAlertDone = false;
	/**
	 * Together with renderer, an off-screen map built lazily by renderMapAround and dropped by
	 * releaseMapRenderer.
	 */
	public static Map map = null;
	public static MapOffScreenRenderer renderer = null;
	/**
	 * Counts consecutive moving positions for the background announcement in handleLocation; reset
	 * on each onStartCommand.
	 */
	public static int speedSampleCount = 0;
	public static WarningManager soundPlayer = new WarningManager();

	/**
	 * Every processed position is added here; the buffer is built with 16.
	 */
	public static RecentLocationBuffer locationTracker = new RecentLocationBuffer(16);
	/**
	 * Corrected coordinate of the last position that had a route point; used for the distance
	 * reported to RouteManager.showAudioOutput.
	 */
	public static GeoCoordinate lastCoordinate;
	// Indizes des zuletzt vorausangesagten und des zuletzt angesagten Manoevers
	public static int lastPreviewIndex = -1;
	/**
	 * -1 means none; an index is stored here once its final "now" announcement was queued, so each
	 * maneuver gets it only once.
	 */
	public static int lastAnnouncedIndex = -1;

	public static final Object monitorLock = new Object();

	/**
	 * Static, so one widget is shared; created in onStartCommand or showOverlay and cleared by
	 * removeOverlay.
	 */
	public static OverlayWidget overlayWidget = null;
	/** zur regelmaessigen Verarbeitung von Positionen */
	public PositioningManager.OnPositionChangedListener positionUpdateListener = new PositioningManager.OnPositionChangedListener() {
		// Throttles positions, keeps the electronic horizon up to date and hands valid positions
		// to handleLocation.
		@Override
		public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean isMapMatched) {
			// Hoechstens alle 800 ms eine Position verarbeiten
			if (SystemClock.elapsedRealtime() - lastUpdateTime < 800)
				return;
			// The timestamp is taken before the validity check, so invalid positions also restart
			// the 800 ms window; with positions at 0, 500 and 900 ms only the one at 500 ms is
			// skipped.
			lastUpdateTime = SystemClock.elapsedRealtime();

			if (position.isValid()) {
				// The horizon is only built and updated for purchased users; handleLocation runs
				// either way.
				if (AppUtils.isPurchased()) {
					// Electronic Horizon (geht mit oder ohne map matching)
					synchronized (horizonLock) {
						// The current route, if any, is attached only when the horizon is created
						// here.
						if (electronicHorizon == null) {
							electronicHorizon = new ElectronicHorizon();
							if (RouteManager.currentRoute != null)
								electronicHorizon.setRoute(RouteManager.currentRoute.getRoute());
							electronicHorizon.setListener(new ElectronicHorizon.Listener() {
								@Override
								public void onNewPosition(Position position) {
									PathTree tree = position.getPathTree();
									// pathTree is only replaced when the tree differs, and the
									// write takes horizonLock because findRouteLink iterates
									// pathTree under the same lock.
									if (tree != null && !tree.equals(pathTree)) {
										String s = "Probability of main path: " + tree.getProbability();
										synchronized (horizonLock) {
											pathTree = tree;
										}
									}
								}

								// The remaining horizon callbacks take no action here.
								@Override
								public void onLinkAdded(PathTree pathTree, Link link) {
								}

								@Override
								public void onLinkRemoved(PathTree pathTree, Link link) {
								}

								@Override
								public void onChildDetached(PathTree pathTree, PathTree pathTree1) {
								}

								@Override
								public void onPathAdded(PathTree pathTree) {
								}

								@Override
								public void onPathRemoved(PathTree pathTree) {
								}

								@Override
								public void onTreeReset() {
								}
							});
						}

						// Runs on every processed valid position while holding horizonLock.
						electronicHorizon.update();
					}
				}

				// Matched and unmatched positions are both converted to a Location and handled the
				// same way.
				if (position instanceof MatchedGeoPosition) {
					MatchedGeoPosition p = (MatchedGeoPosition) position;
					handleLocation(GeoUtils.geoPositionToLocation(p));
				} else {
					handleLocation(GeoUtils.geoPositionToLocation(position));
				}
			}
		}


		// Changes of the fix status are not acted on.
		@Override
		public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {
		}
	};

	/**
	 * Ermittelt die zuletzt bekannte Position.
	 *
	 * @return zuletzt bekannte Position
	 */
	public static Location findLastLocation() {
		// Live-Position, falls verfuegbar
		if (lastLocation != null)
			return lastLocation;

		// nichts live, letztes erfasstes Datum
		LocationManager lm = (LocationManager) PoibaseApp.instance.getSystemService(Context.LOCATION_SERVICE);
		// Fallback order: GPS, then network, then passive provider, and finally the location saved
		// in the settings.
		Location loc = null;
		try {
			// Only providers that the device lists are asked for a last known location.
			if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null && lm.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER))
				loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException e) {
			// Missing location permission ends up here; the saved location below is used instead.
			e.printStackTrace();
		}
		// May still be null when nothing was ever saved.
		if (loc == null)
			loc = AppSettings.loadLastGpsLocation(PoibaseApp.instance);
		return loc;
	}


	/**
	 * Versteckt die Overlay-Warnbox
	 */
	public static void hideOverlay() {
		// The widget stays attached to the window; removeOverlay detaches it.
		if (overlayWidget != null)
			overlayWidget.setVisibility(View.INVISIBLE);
	}

	/**
	 * Gibt alle Karten-Ressourcen frei
	 */
	public static void releaseMapRenderer() {
		// Stops and detaches the renderer so the next renderMapAround builds a new map and
		// renderer.
		if (renderer != null) {
			renderer.stop();
			renderer.setMap(null);
			renderer = null;
		}
		map = null;
	}

	/**
	 * Setzt die Bounds zurueck
	 */
	public static void resetBounds() {
		// Same single-point bounds as the initial value.
		bounds = new LatLngBounds.Builder()
				.include(new LatLng(90, 0)).build();
	}

	/**
	 * Loads map data around the coordinate by rendering an invisible map centred there at zoom 18
	 * on a low-priority thread; it returns at once while another request is in flight or the map
	 * engine is not initialized.
	 */
	public final void renderMapAround(final GeoCoordinate coordinate) {
		// Wenn zuletzt noch Karte geladen wird, nicht anwerfen
		if (requestInFlight || !MapEngine.isInitialized())
			return;

		// Karte unsichtbar um die Position rendern, damit Kartendaten geladen werden
		requestInFlight = true;
		// Blocking rendering runs off the calling thread, which in handleLocation holds
		// updateLock.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// An existing map and renderer are reused: the map is recentred and the renderer
				// resumed.
				if (map != null && renderer != null) {
					try {
						map.setCenter(coordinate, Map.Animation.NONE, 18f, 0f, map.getTilt());
						renderer.resume();
					} catch (Exception e) {
					}
				} else {
					// First use builds a 2x2 pixel map without fading animations, so nothing
					// visible needs drawing while data loads.
					map = new Map();
					map.setFadingAnimations(false);
					renderer = new MapOffScreenRenderer(PoibaseApp.instance);
					renderer.setMap(map);
					renderer.setSize(2, 2);
					renderer.setBlockingRendering(true);
					try {
						map.setCenter(coordinate, Map.Animation.NONE, 18f, 0f, map.getTilt());
						renderer.start();
					} catch (Exception e) {
					}
				}
				// The renderer is paused after each render so it does not keep running between
				// requests.
				if (renderer != null) {
					try {
						renderer.pause();
					} catch (RuntimeException e) {
					}
				}

				// Cleared whether or not rendering succeeded, since the exceptions above are
				// swallowed.
				requestInFlight = false;
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Acts only after a deferred start (startState 1); otherwise it does nothing.
	 */
	public void resumeIfPending() {
		if (startState == 1)
			startPositioning();
	}

	/**
	 * Removes both listeners only when the map engine is initialized; startState is not reset
	 * here.
	 */
	public void stopPositioning() {
		if (MapEngine.isInitialized()) {
			// Positionierung deaktivieren
			PositioningManager.getInstance().stop();
			PositioningManager.getInstance().removeListener(positionUpdateListener);
			MapDataPrefetcher.getInstance().removeListener(prefetchListener);
		}
	}

	/**
	 * Binding a client hides the overlay, leaves foreground mode and cancels notification 55
	 * before handing out the binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		hideOverlay();
		stopForeground(true);
		// From API 26 the manager of the notification channel helper is used, before that the
		// system service; both cancel id 55.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannels.getInstance().getNotificationManager().cancel(55);
		} else {
			NotificationManager notificationManager = (NotificationManager) PoibaseApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(55);
		}
		return binder;
	}

	/**
	 * Lets the overlay widget recompute its window position after rotation or other configuration
	 * changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (overlayWidget != null) {
			overlayWidget.updateLayoutPosition(PoiwarnerService.this);
		}
	}

	/**
	 * Seeds lastLocation with the best known position, possibly an old one, and listens for the
	 * local "close_vote" broadcast until onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Eine moeglicherweise bereits bekannte Position hinterlegen,
		// kann auch eine aeltere Position sein.
		lastLocation = findLastLocation();

		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("close_vote"));
	}

	/**
	 * On the "close_vote" broadcast the overlay widget leaves vote mode.
	 */
	public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (overlayWidget != null) {
				overlayWidget.setVoteMode(false);
			}
		}
	};

	/**
	 * Tears down in order: positioning and its listeners, the pending listener, foreground state,
	 * the overlay, running flags, and the wake lock of a stored background intent.
	 */
	@Override
	public void onDestroy() {
		stopPositioning();
		pendingPositionListener = null;
		stopForeground(true);
		removeOverlay(this);
		ActivityRecognitionIntentService.startRequested = false;
		PoibaseApp.serviceRunning = false;
		// Wenn das Intent gespeichert wurde, den WakeLock dazu freigeben
		if (PoibaseApp.backgroundIntent != null)
			WakefulBroadcastReceiver.completeWakefulIntent(PoibaseApp.backgroundIntent);

		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);

		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Each start resets the speed counter, starts or defers positioning, enters foreground mode
	 * and creates the overlay widget if needed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		speedSampleCount = 0;

		// Positionierung sofort starten oder vormerken, bis die MapEngine bereit ist
		pendingPrefetchAdapter = prefetchListener;
		// Both pending fields are set first and cleared again if the engine is ready; otherwise
		// they stay set with mapPending true.
		pendingPositionListener = positionUpdateListener;
		if (MapEngine.isInitialized()) {
			pendingPrefetchAdapter = null;
			pendingPositionListener = null;
			startPositioning();
		} else {
			mapPending = true;
		}

		showForegroundNotification();
		// The widget is created only once and starts invisible; in background mode it is shown at
		// once when backgroundMonitoring is not 2 and overlayWidgetShow is 0.
		if (overlayWidget == null) {
			String s = "overlay-widget vorhanden, background running: " + PoibaseApp.serviceRunning + "/" + AppSettings.backgroundMonitoring + "/" + AppSettings.overlayWidgetShow;

			final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			overlayWidget = new OverlayWidget(this);
			overlayWidget.setVisibility(View.INVISIBLE);
			if (PoibaseApp.serviceRunning) {
				// Im Hintergrundbetrieb Widget je nach Einstellung sofort anzeigen
				if (AppSettings.backgroundMonitoring != 2 && AppSettings.overlayWidgetShow == 0)
					overlayWidget.setVisibility(View.VISIBLE);
			}
			// Without overlay permission the widget object exists but is not attached to the
			// window.
			if (OverlayWidget.hasOverlayPermission())
				windowManager.addView(overlayWidget, overlayWidget.getLayoutParams());
		}
		// Also applies to a widget that already existed: in background mode it is shown when
		// backgroundMonitoring is 3 or overlayWidgetShow is 0.
		if (PoibaseApp.serviceRunning && (AppSettings.backgroundMonitoring == 3 || AppSettings.overlayWidgetShow == 0))
			overlayWidget.setVisibility(View.VISIBLE);

		backgroundAlertDone = false; // Ton hatten wir noch nicht angefordert

		// Benachrichtigung ausblenden, falls noch nicht weg
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannels.getInstance().getNotificationManager().cancel(55);
		} else {
			NotificationManager notificationManager = (NotificationManager) PoibaseApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(55);
		}

		// START_STICKY asks the system to restart the service after it was killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Setzt den Empfaenger der Warn-Events.
	 *
	 * @param service Service, an dem der Listener gesetzt wird
	 * @param listener Zu informierender Controller
	 * @return der gesetzte Listener
	 */
	public static WarningListener setWarningListener(PoiwarnerService service, WarningListener listener) {
		// Writes straight into the given instance; LocalBinder.attachOwner clears these listeners
		// again.
		service.warningListener = listener;
		return listener;
	}

	/**
	 * Setzt den Empfaenger der POI-Warnungen.
	 *
	 * @param service Service, an dem der Listener gesetzt wird
	 * @param listener Zu informierender Controller
	 * @return der gesetzte Listener
	 */
	public static AlertListener setAlertListener(PoiwarnerService service, AlertListener listener) {
		service.alertListener = listener;
		return listener;
	}

	/**
	 * Setzt den Empfaenger der Positionsmeldungen.
	 *
	 * @param service Service, an dem der Listener gesetzt wird
	 * @param listener Zu informierender Controller
	 * @return der gesetzte Listener
	 */
	public static PositionListener setPositionListener(PoiwarnerService service, PositionListener listener) {
		service.positionListener = listener;
		return listener;
	}

	/**
	 * Startet die Positionierung oder merkt sie vor, solange die MapEngine nicht initialisiert ist.
	 */
	public void startPositioning() {

		// On API 23 and above without fine-location permission nothing is started and startState
		// keeps its value.
		if (MapEngine.isInitialized()) {
			if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The positioning manager gets only a weak reference; the strong one is the
				// positionUpdateListener field, which keeps the listener alive as long as this
				// service.
				PositioningManager.getInstance().addListener(new WeakReference<PositioningManager.OnPositionChangedListener>(positionUpdateListener));
				MapDataPrefetcher.getInstance().addListener(prefetchListener);
				// Set before start() so the state already reads as started while positioning comes
				// up.
				startState = 2;
				PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
			}
		} else {
			startState = 1;
		}
	}

	/**
	 * Uebergibt die POI-Warnungen zur Anzeige an den Main-Thread.
	 *
	 * @param message Nachricht mit der Liste der Warnungen
	 */
	public void onAlertMessage(final Message message) {
		// Without an overlay widget the alerts are dropped; message.obj must hold a List of
		// PoiAlert.
		if (overlayWidget != null) {
			Handler h = new Handler(Looper.getMainLooper()); // Dadurch wird sichergestellt, dass wir unten auf dem Main-Thread sind
			h.post(new Runnable() {
				@Override
				public void run() {
					showPoiAlerts((List<PoiAlert>) message.obj);
				}
			});
		}
	}

	/**
	 * Any status other than in-progress clears requestInFlight, so the next prefetchMapData call
	 * can start a new request.
	 */
	public MapDataPrefetcher.Adapter prefetchListener = new MapDataPrefetcher.Adapter() {
		@Override
		public void onStatus(int requestId, MapDataPrefetcher.Listener.PrefetchStatus status) {
			if (status != MapDataPrefetcher.Listener.PrefetchStatus.PREFETCH_IN_PROGRESS)
				requestInFlight = false;
		}
	};


	/**
	 * Zeigt das Overlay-Widget an, im Testmodus mit Transparenz und Groesse.
	 * @param context
	 * @param testing
	 * @param transparency
	 * @param size
	 * @param isSmallWidget
	 */
	public static void showOverlay(Context context, boolean testing, int transparency, int size, boolean isSmallWidget) {
		// An existing widget is reused as it is, so isSmallWidget only takes effect when the
		// widget is created here.
		if (overlayWidget == null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
			overlayWidget = new OverlayWidget(context, isSmallWidget);
			windowManager.addView(overlayWidget, overlayWidget.getLayoutParams());
		}

		// In test mode the size is a percentage of the shorter screen side at an aspect of 2.1; on
		// a 1080x1920 screen with size 40 the width is 432 and the height round(432 / 2.1) = 206,
		// while the small widget swaps the two.
		if (testing) {
			overlayWidget.setTestTransparency(transparency);
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point size2 = new Point();
			display.getSize(size2);
			int width = size2.x;
			int height = size2.y;
			int scaleFactor = Math.min(width, height);
			FrameLayout overlayFrame = (FrameLayout) overlayWidget.findViewById(R.id.overlaywidget);
			LinearLayout.LayoutParams itemPos = (LinearLayout.LayoutParams) overlayFrame.getLayoutParams();
			if (isSmallWidget) {
				itemPos.height = (int) Math.round((double) size / 100. * (double) scaleFactor);
				itemPos.width = (int) Math.round((double) itemPos.height / 2.1);
			} else {
				itemPos.width = (int) Math.round((double) size / 100. * (double) scaleFactor);
				itemPos.height = (int) Math.round((double) itemPos.width / 2.1);
			}
			overlayFrame.setLayoutParams(itemPos);
			overlayWidget.setVisibility(View.VISIBLE);
			overlayFrame.requestLayout();
			overlayWidget.requestLayout();
		} else {
			// Outside test mode the widget is hidden but stays attached.
			overlayWidget.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Startet den Vordergrundbetrieb mit einer dauerhaften Benachrichtigung.
	 */
	public void showForegroundNotification() {

		// Intent, um beim Druecken den Broadcast an den Starter zu senden
		Intent intentOnOff = new Intent(PoibaseApp.instance.getApplicationContext(), AutoStartReceiver.class);
		// SET_BG_ON_OFF is always 0; SET_ON_OFF is added only for autostart modes other than 0 and
		// 3.
		intentOnOff.putExtra("SET_BG_ON_OFF", 0);
		String message;

		if (AppSettings.autostartMode==0 || AppSettings.autostartMode==3) {
			message = PoibaseApp.instance.getString(R.string.exit_and_close_overlay_widget);
		} else {
			intentOnOff.putExtra("SET_ON_OFF", 0);
			message=PoibaseApp.instance.getString(R.string.exit_and_deactivate_startagent);
		}

		intentOnOff.setAction("POIbaseAgent_onoff");
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls update the extras of the
		// same pending intent.
		PendingIntent pendingOnOff = PendingIntent.getBroadcast(PoibaseApp.instance.getApplicationContext(), 0, intentOnOff, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification bgnotification;

		// From API 26 the builder comes from the notification channel helper; autostart mode 0
		// moves the notification to the start agent channel.
		if (Build.VERSION.SDK_INT >= 26) {
			Notification.Builder bb = NotificationChannels.getInstance()
					.buildBackgroundNotification(PoibaseApp.instance.getString(R.string.poibase_backgroundmonitoring),
							message,
							pendingOnOff);
			bb.setAutoCancel(false);
			if (AppSettings.autostartMode==0) {
				bb.setChannelId("de.calrenix.poibase.Startagent");
			}
			bgnotification = bb.build();
		} else {
			// Before API 26 the builder is filled directly, including both icons.
			Notification.Builder mBuilder = new Notification.Builder(this)
					.setContentTitle(PoibaseApp.instance.getString(R.string.poibase_backgroundmonitoring))
					.setContentText(message)
					.setContentIntent(pendingOnOff)
					.setLargeIcon(BitmapFactory.decodeResource(PoibaseApp.instance.getResources(), R.drawable.ic_launcher))
					.setSmallIcon(R.drawable.ic_settings_speedcam);
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			bgnotification = mBuilder.build();
		}

		// The ongoing flag keeps the notification from being swiped away; it runs under id 1337,
		// not the 55 cancelled elsewhere.
		bgnotification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(1337, bgnotification);
	}

	/**
	 * Entfernt das Overlay-Widget
	 * @param context
	 */
	public static void removeOverlay(Context context) {
		// The view is removed only under the same permission check used when adding it, and errors
		// from removeView are ignored; the field is cleared either way, so the next start builds a
		// new widget.
		if (overlayWidget != null) {
			if (OverlayWidget.hasOverlayPermission()) {
				try {
					WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
					windowManager.removeView(overlayWidget);
				} catch (Exception e) {
				}
			}
			overlayWidget = null;
		}
	}

	/**
	 * Ergebnis der Suche entlang des Electronic Horizon.
	 */
	public static class RouteMatch {
		/**
		 * polyline gathers the points of every visited link, point is the end of the last visited
		 * link and link is that last link.
		 */
		public GeoPolyline polyline; // Verlaufslinie
		public GeoCoordinate point; // Ende des Link
		public Link link; // zugeordneter Link
	}

	/**
	 * Walks the horizon's links in iterator order, adding each link's polyline, until the end of a
	 * link lies at least maxDistance in a straight line from the start point or, with
	 * breakOnLimitChange, a link's speed limit differs from the first link's. On a limit change
	 * the returned link and point belong to the first link with the new limit; for links A (50), B
	 * (50), C (70) it stops at C. Without a tree, or on any exception, it returns null; with no
	 * links it returns a match whose link and point are null.
	 */
	public static RouteMatch findRouteLink(RouteManager.RoutePoint roadInfo, Location location, int maxDistance, boolean breakOnLimitChange) {

		// Wenn kein Horizont, leer abbrechen
		if (pathTree == null)
			return null;

		// Ausgangspunkt: Anfang des Routenelements oder die Position
		GeoCoordinate current;
		RouteMatch match = new RouteMatch();
		// On the route the search starts at the first geometry point of the route element,
		// otherwise at the position.
		if (roadInfo != null)
			current = new GeoCoordinate(roadInfo.element.getGeometry().get(0));
		else
			current = new GeoCoordinate(location.getLatitude(), location.getLongitude());

		MapAccessor mapAccessor = null;
		match.link = null;
		// The whole walk holds horizonLock, so the horizon callback cannot swap pathTree during
		// iteration.
		synchronized (horizonLock) {
			try {
				mapAccessor = electronicHorizon.getMapAccessor();
				Iterator<Link> li = pathTree.getLinks().iterator();
				// -1 marks that no limit has been read yet; the first link's limit is the
				// reference for breakOnLimitChange.
				double maxSpeed = -1;
				while (li.hasNext()) {
					Link link = li.next();
					GeoPolyline pl = mapAccessor.getLinkPolyline(link);
					GeoCoordinate last = pl.getPoint(pl.getNumberOfPoints() - 1);
					match.point = last;
					if (match.polyline == null)
						match.polyline = new GeoPolyline();
					match.polyline.add(pl.getAllPoints());
					match.link = link;
					boolean more = true;
					// Geschwindigkeit merken (fuer breakOnLimitChange)
					if (maxSpeed == -1)
						maxSpeed = mapAccessor.getLinkInformation(match.link).getSpeedLimitMetersPerSecond();

					// Ist die gesuchte Entfernung erreicht, abbrechen
					if (current.distanceTo(match.point) >= maxDistance)
						more = false;
					// Bei Wechsel des Tempolimits abbrechen
					if (breakOnLimitChange) {
						if (mapAccessor.getLinkInformation(match.link).getSpeedLimitMetersPerSecond() != maxSpeed)
							break;
					}
					if (!more)
						break;
				}
			} catch (Exception e) {
				// Any exception, such as map data that is not ready yet, ends the search with
				// null.
				e.printStackTrace();
				return null;
			}
		}
		return match;
	}


	/*
	 * Richtung eines Strassenelements vom ersten zum letzten Punkt, -1 wenn nicht bestimmbar
	 */
	public final int computeBearing(RoadElement re) {
		// Bearing from the first to the last geometry point, moved into 0 to 359 by adding 360 to
		// negative values and truncated, so -45.3 becomes 314; a null element or fewer than two
		// points gives -1.
		if (re != null) {
			List<GeoCoordinate> polyline = re.getGeometry();
			// Zur Ermittlung der Bearing benoetigen wir zwei Punkte
			if (polyline.size() >= 2) {
				double bearing = GeoUtils.bearing(new LatLng(polyline.get(0).getLatitude(), polyline.get(0).getLongitude()), new LatLng(polyline.get(polyline.size() - 1).getLatitude(), polyline.get(polyline.size() - 1).getLongitude()));
				if (bearing < 0)
					bearing += 360;
				return (int) bearing;
			}
		}
		return -1;
	}

	/*
	 * Verarbeitung einer Ortungs-Aktualisierung, Geschwindigkeitstafel
	 */
	public final void updateSpeedWarning(RoadElement element, RouteManager.RoutePoint roadInfo, Location location) {
		// Everything below is skipped while the limit check setting is off.
		if (!AppSettings.limitCheckEnabled.isSet())
			return;

		// Ohne Route nur auswerten, wenn noch keine Position vorliegt, das Fahrzeug steht
		// oder es sich weit genug bewegt hat
		if (roadInfo == null && !(lastFix == null || location.getSpeed() == 0.f || lastFix.distanceTo(location) > AppSettings.maxspeedPrecision))
			return;

		// Off the route a position is evaluated only if it is the first one, the vehicle stands
		// still, or it lies more than maxspeedPrecision metres from the last evaluated one;
		// skipped positions keep the old lastFix.
		lastFix = location;

		// Geschwindigkeit der Position
		int kmh = (int) Math.round(GeoUtils.msToKmh(location.getSpeed()));
		GeoCoordinate currentLocation = new GeoCoordinate(location.getLatitude(), location.getLongitude());

		if (element != null) {
			// Limits here are in m/s, as the comparisons with maxSpeedMtrsPerSec and the msToKmh
			// conversions below show; speedLimit keeps the value for the sign section.
			float fl = element.getSpeedLimit();
			String s = "speed-limit aktuell: " + fl;
			speedLimit = fl;
			boolean omitFields = AppSettings.limitAheadDisabled.isSet();
			// Wenn wir schneller als 4m/s fahren, voraus liegende Tempolimits pruefen ...
			lookahead:
			if (!omitFields && location.getSpeed() > 4) {
				// ... ggf. nur auf Autobahnen
				if ((!AppSettings.limitAheadHighwayOnly.isSet() || element.getAttributes().contains(RoadElement.Attribute.HIGHWAY))) {
					// Suchentfernung aus Geschwindigkeit und eingestelltem Radius
					int distance = (int) (location.getSpeed() * AppSettings.limitAnnSeconds);
					float bearing = location.getBearing();
					Location cleanedLocation = new Location("forRoadChk");
					cleanedLocation.setLatitude(currentLocation.getLatitude());
					cleanedLocation.setLongitude(currentLocation.getLongitude());
					cleanedLocation.setBearing(bearing);
					// The speed field of this copy holds the rounded km/h value computed above.
					cleanedLocation.setSpeed(kmh);
					// Wenn Premium, dann ueber den Electronic Horizon
					GeoCoordinate referencePoint = null;
					double maxSpeedMtrsPerSec = 0;
					double maxSpeedKmh = 0;
					Identifier roadId = null;
					int speedMethod = -1;
					// speedMethod 0 uses the electronic horizon, 1 the road search of
					// WarningManager; if the horizon's data is not ready, the whole lookahead
					// block is left, so neither an announcement nor the reset below happens.
					if (AppUtils.isPurchased() && electronicHorizon != null) {
						RouteMatch routeMatch = findRouteLink(roadInfo, cleanedLocation, distance, true);
						if (routeMatch != null && routeMatch.link != null) {
							MapAccessor ac = electronicHorizon.getMapAccessor();
							try {
								maxSpeedMtrsPerSec = ac.getLinkInformation(routeMatch.link).getSpeedLimitMetersPerSecond();
							} catch (DataNotReadyException e) {
								e.printStackTrace();
								break lookahead;
							}
							maxSpeedKmh = GeoUtils.msToKmh(maxSpeedMtrsPerSec);
							referencePoint = routeMatch.point;
							routeMatch.link.getId();
						}
						// Set even when no link was found; only the limit checks below decide
						// whether anything is announced.
						speedMethod = 0;
					} else {
						WarningManager.RoadSection roadSection = WarningManager.findRoadAhead(roadInfo, cleanedLocation, distance, true, true);
						if (roadSection != null && roadSection.roadElement != null) {
							maxSpeedMtrsPerSec = roadSection.roadElement.getSpeedLimit();
							maxSpeedKmh = GeoUtils.msToKmh(maxSpeedMtrsPerSec);
							referencePoint = roadSection.endPoint;
							roadId = roadSection.roadElement.getIdentifier();
						}
						speedMethod = 1;
					}

					// Announces only a limit ahead between 0 and 160 km/h (exclusive) that differs
					// from the current element's limit and has a reference point; anything else
					// clears the approach display with -1 values.
					if (maxSpeedKmh > 0 && maxSpeedKmh < 160 && maxSpeedMtrsPerSec != fl && referencePoint != null) {
						// Rounded to tens: 13.9 m/s is 50.04 km/h, Math.round(5.004) is 5, giving
						// 50; 27.78 m/s gives 100.
						int announce = (int) (Math.round(maxSpeedKmh / 10) * 10);
						// Nur ansagen, wenn die eingestellte Ueberschreitung erreicht ist (-1: immer)
						if (AppSettings.limitAnnExceed == -1 || kmh > AppSettings.limitAnnExceed + announce) {
							// With limitAnnExceed 10 and a limit of 80 ahead, announcing needs
							// more than 90 km/h; -1 announces at any speed.
							String s1 = "announce: " + kmh + "/" + announce + "/" + AppSettings.limitAnnExceed;
							// Bei der Strassensuche nur melden, wenn das Strassenelement gleich geblieben ist
							if ((speedMethod != 0 && lastIdentifier != null && lastIdentifier.equals(roadId)) || speedMethod == 0) {
								// The road search only passes once the same road element id was
								// seen on the previous evaluation, so its first sighting only
								// records the id; a reference point equal to the last target only
								// updates the approach with the first-seen distance and the
								// current distance.
								if (lastTarget != null && lastTarget.position.getLatitude() == referencePoint.getLatitude() && lastTarget.position.getLongitude() == referencePoint.getLongitude()) {
									if (warningListener != null) {
										// The listener takes precedence; the overlay widget is
										// only updated when no listener is set.
										warningListener.onApproachSpeed(announce, lastTarget.distance, (int) currentLocation.distanceTo(referencePoint));
									} else if (overlayWidget != null)
										overlayWidget.updateMaxSpeedAnnounce(announce, lastTarget.distance, (int) currentLocation.distanceTo(referencePoint));
								} else {
									// Neuer Punkt
									if (lastTarget == null)
										lastTarget = new TargetInfo();
									// A new target stores its point and its distance at first
									// sighting; that distance is later passed on as the total
									// approach distance.
									lastTarget.position = referencePoint;
									lastTarget.distance = (int) currentLocation.distanceTo(referencePoint);

									// Kartenanzeige aktualisieren
									if (warningListener != null)
										warningListener.onTargetDistance(currentLocation, referencePoint, (int) Math.round(maxSpeedKmh));

									// Nur ansagen, wenn der Punkt mehr als 5 Sekunden Fahrt entfernt ist
									if (!AppSettings.limitAheadSilent.isSet() && soundPlayer != null && lastTarget.distance > GeoUtils.kmhToMs(kmh) * 5d) {
										// Spoken only if the point is more than 5 seconds of
										// travel away: at 90 km/h that is 25 m/s times 5, so more
										// than 125 m.
										soundPlayer.announceDistance(announce, lastTarget.distance);
									}
								}
							}
							// Merken fuer naechste Uebergabe
							lastIdentifier = roadId;
						}
					} else {
						// -1 for all values clears the approach display.
						if (warningListener != null)
							warningListener.onApproachSpeed(-1, -1, -1);
						else if (overlayWidget != null)
							overlayWidget.updateMaxSpeedAnnounce(-1, -1, -1);
					}
				}
			}
			// Updated even when the lookahead was skipped.
			lastRoadElement = element;
		}
		// Geschwindigkeitstafel ein- und ausblenden, auf glatte Zehner gerundet
		int announcedLimit = (int) (Math.round(GeoUtils.msToKmh(speedLimit) / 10) * 10);
		// The sign is shown only with an element, a positive limit below 160 km/h after rounding
		// and the sign setting on; 13.89 m/s shows as 50.
		if (element != null && speedLimit > 0 && announcedLimit < 160 && AppSettings.showSpeedSign.isSet()) {
			// Limits up to 50 use the city tolerance, higher ones the country tolerance; -1 turns
			// the speeding warning off.
			int flfieldid = announcedLimit <= 50 ? AppSettings.limitTolCity : AppSettings.limitTolLand;
			boolean speedWarning = false;
			// Ueberschreitet den Wert, der mindestens fuer eine Warnung noetig ist
			if (flfieldid > -1 && announcedLimit < kmh - flfieldid) {
				// Warns when the limit is below speed minus tolerance: limit 50 with tolerance 5
				// warns at 56 km/h (50 < 51) but not at 55.
				speedWarning = true;
				// The sound is considered only when the limit differs from the last warned one,
				// and at most once per 15 seconds across limits.
				if (lastOverlaySpeed != speedLimit) {
					lastOverlaySpeed = speedLimit;
					try { // Hoechstens alle 15 Sekunden warnen
						if (soundPlayer != null && !AppSettings.speedingSoundOff.isSet() && SystemClock.elapsedRealtime() - lastSpeedPlayTime > 15000) {
							lastSpeedPlayTime = SystemClock.elapsedRealtime();
							soundPlayer.announceSpeedLimit(announcedLimit);
						}
					} catch (Exception e) {
					}
				}
			} else {
				// Clearing lets the next speeding on any limit trigger the sound again.
				lastOverlaySpeed = -1;
			}
			// Das nun mit oder ohne Warnung noch anzeigen
			if (warningListener != null) {
				// The listener gets the state; otherwise the overlay widget shows it.
				warningListener.onSpeedState(true, announcedLimit, speedWarning);
			} else {
				if (overlayWidget != null) {
					overlayWidget.updateSpeedDisplay(true, announcedLimit, speedWarning);
				}
			}
		} else {
			// Hides the sign and clears any speeding state.
			lastOverlaySpeed = -1;
			if (warningListener != null) {
				warningListener.onSpeedState(false, 0, false);
			} else {
				if (overlayWidget != null) {
					overlayWidget.updateSpeedDisplay(false, 0, false);
				}
			}
		}
	}

	/**
	 * Requests map data for a 2000 m by 2000 m box around the coordinate on a low-priority thread;
	 * it returns at once while another request is in flight or the map engine is not initialized.
	 */
	public final void prefetchMapData(final GeoCoordinate coordinate) {
		// Noch eine Download-Anforderung offen, nicht kumulieren!
		if (requestInFlight || !MapEngine.isInitialized())
			return;

		// Kartendaten um die Position vorab laden
		requestInFlight = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				GeoBoundingBox areaBounds = new GeoBoundingBox(coordinate, 2000.0f, 2000.0f);
				MapDataPrefetcher.Request request = MapDataPrefetcher.getInstance().fetchMapData(areaBounds);
				// On an immediate error the flag is cleared here; otherwise prefetchListener
				// clears it once the status leaves in-progress.
				if (request.error != MapDataPrefetcher.Request.Error.NONE) {
					requestInFlight = false;
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Verarbeitet eine neue Position: Navigationsansagen, Tempolimits,
	 * Routenpruefung, POI-Suche und Hintergrundbetrieb.
	 *
	 * @param location Neue Position
	 */
	public void handleLocation(Location location) {

		// In diesem Fall noch nicht initialisiert
		if (!PoibaseApp.getInstance().isMapInitialized() || location == null)
			return;

		// Stored before the lock is tried, so a position skipped while another is being processed
		// is still the latest known location.
		lastLocation = location;

		// Laeuft bereits eine Verarbeitung, wird diese Position nicht weiter ausgewertet
		if (!updateLock.tryAcquire())
			return;
		// tryAcquire does not wait: positions arriving during processing are not evaluated, and
		// the finally block always releases the permit.
		try {
			GeoCoordinate coordinate = new GeoCoordinate(location.getLatitude(), location.getLongitude());
			// The road element comes from the positioning manager and may be null when no road
			// matches.
			RoadElement roadElement = PositioningManager.getInstance().getRoadElement();

			int kmh = (int) Math.round(GeoUtils.msToKmh(location.getSpeed()));


			// Live-Navigation mit Ansagen
			RouteManager.RoutePoint routeInfo = null;
			// Guidance runs only with an active route.
			if (RouteManager.getCurrentRoute() != null) {
				// If the current road element is not on the route, elements in a 100 m by 100 m
				// box are checked and the route element whose nearer end point is closest to the
				// position wins.
				if ((routeInfo = RouteManager.findRoutePoint(roadElement)) == null) {
					// Naechstgelegenes Routenelement in der Umgebung suchen
					double distance = Double.MAX_VALUE;
					for (RoadElement roadEl : RoadElement.getRoadElements(new GeoBoundingBox(coordinate, 100.0f, 100.0f), "GER")) {
						RouteManager.RoutePoint loopInfo = RouteManager.findRoutePoint(roadEl);
						if (loopInfo != null) {
							double dist = loopInfo.element.getRoadElement().getGeometry().get(0).distanceTo(coordinate);
							double dist2 = loopInfo.element.getRoadElement().getGeometry().get(loopInfo.element.getRoadElement().getGeometry().size() - 1).distanceTo(coordinate);
							if (dist2 < dist)
								dist = dist2;
							if (dist < distance) {
								routeInfo = loopInfo;
								distance = dist;
							}
						}
					}
				}

				// Keine Ansagen ohne Routenelement oder wenn Ansagen deaktiviert sind
				if (!(AccessRules.isSynced() || routeInfo == null || AppSettings.guidanceVoiceOff.isSet())
						&& !(AppSettings.guidanceNoPreview.isSet() && AppSettings.guidanceNoFinal.isSet())) {
					// Road limit in km/h; values above 160 are treated as 130.
					int roadKmh = (int) Math.round(GeoUtils.msToKmh(routeInfo.element.getRoadElement().getSpeedLimit()));
					if (roadKmh > 160)
						roadKmh = 130;
					// Uses the road limit if it is above the current speed, otherwise the current
					// speed, and never less than 35; visualTime is built the same way from
					// guidanceFirst, or equals warnTime when previews are off.
					int warnTime = roadKmh != 0 && roadKmh > kmh ? Math.max(GeoUtils.distanceAtSpeed(roadKmh, AppSettings.guidanceSecond), 35) : Math.max(GeoUtils.distanceAtSpeed(kmh, AppSettings.guidanceSecond), 35);
					// Blick voraus
					int visualTime = AppSettings.guidanceNoPreview.isSet() ? warnTime : roadKmh != 0 && roadKmh > kmh ? GeoUtils.distanceAtSpeed(roadKmh, AppSettings.guidanceFirst) : GeoUtils.distanceAtSpeed(kmh, AppSettings.guidanceFirst);
					// Auf der Autobahn vorausschauen
					if (routeInfo.element.getRoadElement().getAttributes().contains(RoadElement.Attribute.HIGHWAY)) {
						// On highways both distances grow by 300.
						warnTime += 300;
						visualTime += 300;
					}
					float direction = location.getBearing();

					// Returns the next maneuver index within visualTime and its distance; index -1
					// means none.
					RouteManager.RouteProgress progress = RouteManager.getRouteProgress(routeInfo, coordinate, visualTime);
					if (progress.index > -1) {
						boolean isLookingAhead = false;
						// When either previews or final announcements are off, a maneuver already
						// previewed or announced counts as looking ahead, so it is not spoken
						// again.
						if (AppSettings.guidanceNoPreview.isSet() || AppSettings.guidanceNoFinal.isSet())
							isLookingAhead = lastAnnouncedIndex == progress.index || lastPreviewIndex == progress.index;
						String vox = null;
						// A final announcement prefixed with "now" is queued once per maneuver,
						// when it is within warnTime.
						if (!isLookingAhead && lastAnnouncedIndex != progress.index && progress.distance <= warnTime) {
							lastAnnouncedIndex = progress.index;
							vox = PoibaseApp.getInstance().getString(R.string.str_now) + " ";
						} else if (!isLookingAhead && lastPreviewIndex != progress.index && lastAnnouncedIndex != progress.index) {
							// Otherwise, a maneuver neither previewed nor announced gets one
							// preview with its distance rounded in yards or metres.
							lastPreviewIndex = progress.index;
							isLookingAhead = true;
							if (AppSettings.imperialUnits.isSet())
								vox = PoibaseApp.getInstance().getString(R.string.in) + " " + WarningManager.roundDistance((long) AppUtils.metersToYards(progress.distance)) + " " + PoibaseApp.getInstance().getString(R.string.yards) + " ";
							else
								vox = PoibaseApp.getInstance().getString(R.string.in) + " " + WarningManager.roundDistance((long) progress.distance) + " " + PoibaseApp.getInstance().getString(R.string.meters) + " ";
						}
						// Nothing is queued when the maneuver has no text.
						if (vox != null) {
							Maneuver maneuver = RouteManager.getManeuver(progress.index);
							String ins = RouteManager.getManeuverText(maneuver);
							if (ins != null && ins.length() > 0) {
								ins = vox + ins;
								// && binds tighter than ||: direction details are added for
								// previews unless preview detail is off, and for final
								// announcements unless final detail is off.
								if (isLookingAhead && !AppSettings.previewDetailOff.isSet() || !isLookingAhead && !AppSettings.finalDetailOff.isSet())
									ins += RouteManager.getManeuverDirectionText(maneuver);
								// A next maneuver that follows within visualTime is appended to
								// the final announcement and marked as previewed, so it gets no
								// separate preview.
								if (progress.distance <= warnTime && maneuver.getDistanceToNextManeuver() <= visualTime) {
									// Folgt das naechste Manoever dicht, wird es gleich mit angesagt
									Maneuver nextManeuver = RouteManager.getManeuver(progress.index + 1);
									if (nextManeuver != null) {
										lastPreviewIndex = progress.index + 1;
										// Negative distances between maneuvers are clamped to 0.
										int maxLegDistance = Math.max(0, maneuver.getDistanceToNextManeuver());
										String s = "distanceBetweenThem: 3: " + maxLegDistance;
										String nextIns = RouteManager.getManeuverText(nextManeuver);
										if (nextIns != null && nextIns.length() > 0) {
											ins += " " + PoibaseApp.getInstance().getString(R.string.andthen) + " ";
											if (AppSettings.imperialUnits.isSet())
												ins += PoibaseApp.getInstance().getString(R.string.in) + " " + WarningManager.roundDistance((long) AppUtils.metersToYards(maxLegDistance)) + " " + PoibaseApp.getInstance().getString(R.string.yards) + " ";
											else
												ins += PoibaseApp.getInstance().getString(R.string.in) + " " + WarningManager.roundDistance((long) maxLegDistance) + " " + PoibaseApp.getInstance().getString(R.string.meters) + " ";
											ins += nextIns;
											if (!AppSettings.previewDetailOff.isSet()) {
												ins += RouteManager.getManeuverDirectionText(nextManeuver);
											}
										}
									}
								}
								// A new WarningManager is created for each queued text.
								new WarningManager().queueText(ins);
							}
						}
					}
				}
			}

			// Position ggf. auf die Strasse korrigieren
			GeoCoordinate correctedCoordinate = new GeoCoordinate(location.getLatitude(), location.getLongitude());
			if (roadElement != null) {
				// Any position with a road resets the counter of positions without one.
				missingRoadCount = 0;

				// Richtung pruefen
				int ownBearing = routeInfo != null ? -1 : computeBearing(roadElement);
				// On the route the bearing check is skipped (-1); off the route the road's
				// first-to-last bearing must be within 30 degrees of the heading, so driving a
				// road against its geometry order skips both snapping and the speed warning.
				if (ownBearing == -1 || GeoUtils.isWithinAngle(ownBearing, (int) location.getBearing(), 30)) {
					EnumSet<RoadElement.Attribute> attributes = roadElement.getAttributes();
					if (attributes != null) {
						// Snapping happens only for elements with a driving direction attribute,
						// with a maximum distance of 50 on the route and 20 off it.
						if (attributes.contains(RoadElement.Attribute.DIR_BOTH) || attributes.contains(RoadElement.Attribute.DIR_BACKWARD) || attributes.contains(RoadElement.Attribute.DIR_FORWARD)) {
							int maxDistanceLines = routeInfo != null ? 50 : 20;
							correctedCoordinate = GeoUtils.correctToRoute(coordinate, roadElement.getGeometry(), maxDistanceLines);
							// The location is changed in place; lastLocation is the same object,
							// so it and every later consumer see the snapped coordinates.
							if (correctedCoordinate != null) {
								location.setLatitude(correctedCoordinate.getLatitude());
								location.setLongitude(correctedCoordinate.getLongitude());
							}
						} else {
							String s = "road-attributes, no street: " + attributes.toString();
						}
					}

					// Speed warnings are evaluated only when ads are allowed and the bearing check
					// passed.
					if (AccessRules.isAdsAllowed())
						updateSpeedWarning(roadElement, routeInfo, location);
				}
			} else {
				// Nach mehreren Positionen ohne Strasse die Tempoanzeigen ausblenden
				missingRoadCount++;
				// On the sixth consecutive position without a road the speed sign and the approach
				// display are cleared, and the count starts over.
				if (missingRoadCount > 5) {
					missingRoadCount = 0;
					lastOverlaySpeed = -1;
					if (warningListener != null) {
						warningListener.onSpeedState(false, 0, false);
					} else {
						if (overlayWidget != null)
							overlayWidget.updateSpeedDisplay(false, 0, false);
					}

					if (warningListener != null)
						warningListener.onApproachSpeed(-1, -1, -1);
					else if (overlayWidget != null)
						overlayWidget.updateMaxSpeedAnnounce(-1, -1, -1);
				}
			}

			// Every processed position is recorded, snapped or not.
			locationTracker.add(location);
			if (!AccessRules.isSynced()) {
				// Route checks run only without a warning listener, with an overlay widget and
				// when AccessRules reports ready.
				if (warningListener == null && overlayWidget != null && AccessRules.isReady()) {
					if (RouteManager.getCurrentRoute() != null && RouteManager.getCurrentRoute().getRoute() != null && correctedCoordinate != null) {
						// 1. Ziel nahezu erreicht
						List<GeoCoordinate> geometry = RouteManager.getCurrentRoute().getRoute().getRouteGeometry();
						// The route is reset once the destination is closer than the distance of 3
						// seconds at the current speed.
						if (geometry != null && correctedCoordinate.distanceTo(geometry.get(geometry.size() - 1)) < GeoUtils.distanceAtSpeed(kmh, 3))
							RouteManager.reset();
						// 2. Aktuelle Position der Routenherkunft nahezu erreicht
						OfferParser.Offer position = RouteOrigin.getCurrentPosition();
						// Guidance is paused near the current position from RouteOrigin, using the
						// same 3-second distance.
						if (position != null && correctedCoordinate.distanceTo(position.getCoordinate()) < GeoUtils.distanceAtSpeed(kmh, 3))
							RouteManager.setGuidancePaused(true);
						// 3. Zurueckgelegte Strecke seit der letzten Routenposition melden
						if (lastCoordinate != null)
							RouteManager.showAudioOutput(null, location, (int) lastCoordinate.distanceTo(correctedCoordinate));
					}
					// lastCoordinate only advances on positions that have a route point.
					if (routeInfo != null && correctedCoordinate != null)
						lastCoordinate = new GeoCoordinate(correctedCoordinate);
				}
			}

			// Called for every position that reaches this point, with or without a road or route
			// point.
			if (positionListener != null)
				positionListener.onRoadMatched(location, roadElement, routeInfo);

			// POI-Suche starten und ggf. Kartendaten laden
			if (lastLocation != null && AccessRules.isSearchAllowed()) {
				// A new updater searches POIs for each processed position; its results come back
				// through alertListener and onAlertMessage.
				SpeedcamUpdater updater = new SpeedcamUpdater();
				updater.location = lastLocation;
				updater.roadInfo = routeInfo;
				updater.roadElement = roadElement;
				updater.tracker = soundPlayer;
				updater.listener = warningListener;
				updater.callback = alertListener;
				updater.setService(this);
				updater.start();

				// Map data is fetched only in background mode, with prefetching enabled, and while
				// no road element exists under the position.
				if (PoibaseApp.serviceRunning && !AppSettings.mapPrefetchOff.isSet() && roadElement == null) {
					// Online the data is prefetched, otherwise it is loaded by rendering an
					// off-screen map.
					if (!AccessRules.isSyncAllowed() || MapEngine.isOnlineEnabled()) {
						if (AccessRules.isOnline()) {
							prefetchMapData(coordinate);
						} else {
							renderMapAround(coordinate);
						}
					}
				}

				// Hintergrundbetrieb melden, sobald einige Positionen mit Fahrt vorlagen
				if (PoibaseApp.serviceRunning && (AppSettings.autostartMode == 1 || AppSettings.autostartMode == 3) && !backgroundAlertDone) {
					// In mode 1 a slow position (5 km/h or less) resets the count and moving
					// positions raise it up to 7, so the announcement fires on the eighth
					// consecutive moving position; mode 3 fires on the first position.
					if (!(GeoUtils.msToKmh(lastLocation.getSpeed()) > 5) && AppSettings.autostartMode != 3)
						speedSampleCount = 0;
					else if (AppSettings.autostartMode != 3 && speedSampleCount <= 6)
						speedSampleCount++;
					else {
						// Set before any output, so the announcement happens at most once per
						// start.
						backgroundAlertDone = true;
						// Sound or vibration only while the screen is off, on its own thread.
						if (!AppUtils.isScreenOn()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (AppSettings.backgroundSound.isSet()) {
										if (soundPlayer != null)
											soundPlayer.queueSpeech(R.raw.hg, PoibaseApp.instance.getString(R.string.snd_backgroundactivated));
									} else {
										Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										if (v.hasVibrator()) {
											// No delay, then three 180 ms pulses separated by 80
											// ms pauses.
											long[] pattern = {0, 180, 80, 180, 80, 180};
											v.vibrate(pattern, -1); // -1: nicht wiederholen
										}
									}
								}
							}).start();
						}
						// The widget is also revealed if it is configured to show at all times.
						if (overlayWidget != null && AppSettings.overlayWidgetShow == 0)
							overlayWidget.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			// Any failure only ends processing of this position; the finally block still releases
			// the lock.
			e.printStackTrace();
		} finally {
			updateLock.release();
		}
	}

	/**
	 * Zeigt die aktuellen POI-Warnungen und die Geschwindigkeit im Overlay-Widget an.
	 *
	 * @param poiAlerts aktuelle Warnungen
	 */
	public final void showPoiAlerts(List<PoiAlert> poiAlerts) {
		// Needs a widget, a known location and a list; otherwise it returns without changes.
		if (overlayWidget == null || lastLocation == null || poiAlerts == null)
			return;

		// Outside background mode the widget is hidden instead.
		if (PoibaseApp.serviceRunning) {
			String s = "poiAlerts size: " + poiAlerts.size();
			// Ausblenden, wenn Kriterien verlangt sind und nicht mit der Geschwindigkeit
			// uebereinstimmen
			if (AppSettings.overlayWidgetShow != 0 || AppSettings.autostartMode == 1 || AppSettings.autostartMode == 3) {
				// Mode 1 shows the widget only above 5 km/h, mode 3 keeps it hidden, mode 2 shows
				// it only during warnings; with mode 0 and autostart mode 1 or 3 the visibility is
				// left as it is.
				if (AppSettings.overlayWidgetShow == 1) {
					if (lastLocation == null || !(GeoUtils.msToKmh(lastLocation.getSpeed()) > 5)) {
						overlayWidget.setVisibility(View.INVISIBLE);
						return;
					}
					overlayWidget.setVisibility(View.VISIBLE);
				} else if (AppSettings.overlayWidgetShow == 3) {
					overlayWidget.setVisibility(View.INVISIBLE);
					return;
				}
			} else {
				overlayWidget.setVisibility(View.VISIBLE);
			}

			// Looked up once and captured by the hide timer below.
			final ImageView image = (ImageView) overlayWidget.findViewById(R.id.speedcam_image);
			if (poiAlerts.size() > 0) {

				// 0.) Auf keinen Fall nebenher ein Ausblenden ausfuehren
				synchronized (timerLock) {
					// A pending hide is cancelled so it cannot hide the widget during a new
					// warning.
					if (hideTimer != null) {
						hideTimer.cancel();
						hideTimer = null;
					}
				}
				ProgressBar bar = (ProgressBar) overlayWidget.findViewById(R.id.approachbar);

				overlayWidget.setWarningMode(true);
				if (AppSettings.overlayWidgetShow == 2)
					overlayWidget.setVisibility(View.VISIBLE);

				// 1.) Symbol des POI
				Poi poi = CacheManager.routeCache.getPoi(poiAlerts.get(0).poiId);
				// Only the first alert's POI is displayed; it is looked up in the route cache.
				if (image != null && poi != null) {
					overlayWidget.setPoiId(poi.poiId);
					final Category category = poi.getPrimaryCategory();
					if (category != null) {
						// Bild nur neu setzen, wenn keines da ist oder sich die Kategorie geaendert hat
						if (image.getDrawable() == null || image.getTag() == null || (Integer) image.getTag() != category.poiId) {
							image.setTag(category.poiId);

							final Bitmap bmp;
							Bitmap iconBitmap = category.hasIconFile() ? category.loadBitmap() : null;
							// Categories without an icon file show the default drawable.
							if (iconBitmap == null) {
								bmp = null;
								image.setImageResource(R.drawable.ic_speedcam_dach_stationary);
							} else {
								// Time-limited POIs that are neither recent nor from the same day
								// get a decorated bitmap.
								if (poi.isTimeLimited()
										&& !AppUtils.isRecentOrSameDay(poi.getTimestamp())) {
									Image i = new Image();
									i.setBitmap(iconBitmap);
									bmp = poi.decorate(i, false).getBitmap();
								} else {
									bmp = category.loadBitmap();
								}

								// run() is called directly, so the bitmap is set on the calling
								// thread before this method continues.
								new Thread(new Runnable() {
									@Override
									public void run() {
										image.setImageBitmap(bmp);
									}
								}).run();
							}
						}
					}
				}

				// 2.) Annaeherungsbalken
				if (bar != null) {
					// The approach bar is filled from the first alert.
					WarnerRouteManager.instance.updateProgress(bar, poi, poiAlerts.get(0));

					// m/s times 3.6 gives km/h and dividing by 1.609344 gives mph: 25 m/s shows 90
					// km/h or 56 mph.
					TextView textSpeed = (TextView) overlayWidget.findViewById(R.id.speed1);
					if (textSpeed != null) {
						if (AppSettings.imperialUnits.isSet())
							textSpeed.setText("" + (int) Math.round(lastLocation.getSpeed() * 36f / 10f / 1.609344) + " " + getResources().getText(R.string.str_mph));
						else
							textSpeed.setText("" + Math.round(lastLocation.getSpeed() * 36f / 10f) + " " + getResources().getText(R.string.str_kmh));
					}
				}
			} else {
				// Without alerts both speed fields are updated; speed2 shows the number without a
				// unit.
				TextView textSpeed = (TextView) overlayWidget.findViewById(R.id.speed2);
				if (textSpeed != null) {
					if (AppSettings.imperialUnits.isSet())
						textSpeed.setText("" + (int) Math.round(lastLocation.getSpeed() * 36f / 10f / 1.609344));
					else
						textSpeed.setText("" + Math.round(lastLocation.getSpeed() * 36f / 10f));
				}

				TextView textSpeed2 = (TextView) overlayWidget.findViewById(R.id.speed1);
				if (textSpeed2 != null) {
					if (AppSettings.imperialUnits.isSet())
						textSpeed2.setText("" + (int) Math.round(lastLocation.getSpeed() * 36f / 10f / 1.609344) + " " + getResources().getText(R.string.str_mph));
					else
						textSpeed2.setText("" + Math.round(lastLocation.getSpeed() * 36f / 10f) + " " + getResources().getText(R.string.str_kmh));
				}

				// 3.) Ohne neue Warnung nach 5 Sekunden wieder ausblenden
				if (hideTimer == null && overlayWidget.getVisibility() == View.VISIBLE && image != null && image.isShown()) {
					// The hide timer starts only if none is pending and the widget and image are
					// visible; the bar is filled to its maximum first.
					ProgressBar bar = (ProgressBar) overlayWidget.findViewById(R.id.approachbar);
					if (bar != null) {
						bar.setProgress(bar.getMax());
					}
					// After 5 seconds the hide runs on the main thread: it hides the widget in
					// mode 2, leaves warning mode, clears the image and then clears hideTimer, so
					// a new timer can be scheduled.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									if (overlayWidget != null) {
										if (AppSettings.overlayWidgetShow == 2)
											overlayWidget.setVisibility(View.INVISIBLE);
										overlayWidget.setWarningMode(false);
										if (image != null)
											image.setImageDrawable(null);
									}
									synchronized (timerLock) {
										hideTimer = null;
									}
								}
							});
						}
					};
					// Each hide gets its own Timer, created and stored under the lock.
					synchronized (timerLock) {
						hideTimer = new Timer();
						hideTimer.schedule(task, 5000); /* 5 Sekunden */
					}
				}
				overlayWidget.requestLayout();
			}
		} else {
			overlayWidget.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the given reference unchanged.
	 */
	public static WeakReference keepReference(WeakReference reference) {
		return reference;
	}

	/**
	 * Gives bound clients the service, an owner token and a copy of the last location.
	 */
	public class LocalBinder extends Binder {
		public Object owner = null;
		public final PoiwarnerService service = PoiwarnerService.this;

		/**
		 * Identity comparison, not equals.
		 */
		public boolean isOwner(Object oldOwner) {
			return owner == oldOwner;
		}

		/**
		 * A new owner starts with no listeners; it has to register its own again.
		 */
		public void attachOwner(Object newOwner) {
			owner = newOwner;
			alertListener = null;
			warningListener = null;
			positionListener = null;
		}

		/**
		 * Starts positioning for the bound activity; without an initialized map engine the start
		 * is deferred.
		 */
		public void bindActivity(Activity activity) {
			PoiwarnerService.keepReference(new WeakReference(activity));
			PoiwarnerService.this.startPositioning();
		}

		/**
		 * @return Kopie der letzten Location, oder null, wenn noch keine Position bekannt ist
		 */
		public Location getLastLocation() {
			// Location's copy constructor keeps callers from changing the shared lastLocation.
			return lastLocation == null ? null : new Location(lastLocation);
		}
	}

	/**
	 * Called from handleLocation on the positioning thread.
	 */
	public interface PositionListener {
		void onRoadMatched(Location currentPosition, RoadElement result, RouteManager.RoutePoint routeIndex);
	}

	/**
	 * Empfaenger fuer Tempolimit-Anzeigen und Warnungen.
	 */
	public interface WarningListener {
		/**
		 * announcedState false hides the sign; the limit is in km/h rounded to tens.
		 */
		void onSpeedState(boolean announcedState, int announcedLimit, boolean isWarningState);

		/**
		 * All values -1 clear the approach display.
		 */
		void onApproachSpeed(int announcedLimit, int metersToEnd, int metersToAlert);

		/**
		 * Called once per new target point with the limit ahead in rounded km/h.
		 */
		void onTargetDistance(GeoCoordinate currentPosition, GeoCoordinate limitEnd, int lastLimit);

		void onPoiList(List<PoiAlert> latestAlerts);
	}

	/**
	 * Empfaenger einzelner POI-Warnungen.
	 */
	public interface AlertListener {
		void onPoiAlert(PoiAlert publication);
	}

	/**
	 * distance is taken when the point is first seen and not updated afterwards.
	 */
	public class TargetInfo {
		public int distance; // Entfernung
		public GeoCoordinate position; // Ziel-Punkt
	}

	/**
	 * The last position evaluated off the route; used for the maxspeedPrecision distance check.
	 */
	public Location lastFix = null;
	public TargetInfo lastTarget;
	// Letzte Strasse ermittelt, hierdurch wird ermittelt, ob eine Wechselmeldung kommen muss
	public Identifier lastIdentifier;
	/**
	 * Limit of the last given road element in m/s; kept when no element is given.
	 */
	public float speedLimit = 0;
	/**
	 * Elapsed-realtime time of the last speeding sound, used for the 15-second spacing.
	 */
	public long lastSpeedPlayTime = 0; // Zeitpunkt der letzten Tempo-Warnung

	/**
	 * Positions in a row without a road element; reset at any road element and after reaching 6.
	 */
	public int missingRoadCount = 0;

}
