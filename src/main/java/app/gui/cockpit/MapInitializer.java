/*
 * Sets up the map once the main activity is ready; the real work runs on the UI thread. If the
 * activity has no map fragment, or is finishing on SDK 18 or lower, only the map engine is
 * initialized. Otherwise the fragment is initialized and, on success, the position marker,
 * MapController, map-mode listener, transform and gesture listeners, add-POI button, initial
 * centering and offline-map update check are wired onto the activity's shared fields. Every branch
 * releases the application's map latch from the engine callback, whether initialization succeeded
 * or failed.
 */
package app.gui.cockpit;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapProxyObject;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.MapScaleView;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.SelectOvActivity;

import app.util.DebugLog;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.ConfirmDialog;
import app.destinations.DestinationDbHelper;
import app.destinations.InfoBubbleMarker;
import app.destinations.MapDownloadTask;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;
import app.destinations.WarnerRouteManager;
import app.marker.InfoBubble;
import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import poi.cache.CacheManager;
import poi.filter.CategoryFilter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds only the activity; everything it builds is stored in that activity's fields, such as map,
 * mapController, markerImage and infoBubble.
 */
public class MapInitializer implements Runnable {
	public final POIbaseMainActivity activity;
	public MapInitializer(POIbaseMainActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		// Without a map fragment there is nothing to attach a map to, so only the global MapEngine
		// is started with the app-level engine context, which still lets waiters on the map latch
		// continue.
		if( activity.mapFragment == null) {
			activity.runOnUiThread(new Runnable() {
				public void run()
				{
					MapEngine.getInstance().init(PoibaseApp.buildEngineContext(PoibaseApp.instance),
							new OnEngineInitListener() {
                                @Override
                                public void onEngineInitializationCompleted(Error error) {
									DebugLog.begin("MapEngine: ").append(error.name()).toString();
                                    PoibaseApp.instance.releaseMapLatch();
                                }
                            });

				}});
			return;
		}
		// A finishing activity on SDK 18 or lower is finished explicitly, and the engine is still
		// initialized so that the latch gets released.
		if((activity.isFinishing()) && (Build.VERSION.SDK_INT <= 18))
		{
			activity.finish();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					MapEngine.getInstance().init(PoibaseApp.buildEngineContext(PoibaseApp.instance),
							new OnEngineInitListener() {
                                @Override
                                public void onEngineInitializationCompleted(Error error) {
                                    DebugLog.begin("MapEngine: (2) ").append(error.name()).toString();
									PoibaseApp.instance.releaseMapLatch();
                                }
                            });

				}});
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment is initialized with an engine context built from the activity
				// itself, unlike the two branches above, which use the application instance.
				activity.mapFragment.init(PoibaseApp.buildEngineContext(activity), new OnEngineInitListener() {
					@Override
					public void onEngineInitializationCompleted(
							final Error error) {
						// Released before the error check, so code waiting on the latch is
						// unblocked on failure too.
						PoibaseApp.instance.releaseMapLatch();
						if (error == Error.NONE) {
							activity.map = activity.mapFragment.getMap();
							// getMap may return null even after a successful init; then nothing
							// below runs, including the tile, listener and update setup.
							if (activity.map != null) {
								MapScaleView mapScaleView = activity.findViewById(R.id.map_scale_view);
								mapScaleView.setMap(activity.map);
								activity.infoBubble = new InfoBubbleMarker(activity,
										activity.map);

								// Traffic display and the delayed offline-map check apply only
								// with offline access and at least one of the speed-camera or
								// diesel toggles active.
								if (AppUtils.isOfflineAccess()) {

									if (PoibaseApp.instance.speedCamsToggle.isActive()
											|| PoibaseApp.instance.dieselToggle.isActive()) {
										if (AppSettings.showTraffic.isEnabled())
										{
											activity.map.setTrafficInfoVisible(true);
											activity.map.getMapTrafficLayer().setDisplayFilter(TrafficEvent.Severity.HIGH);
										}
										else
											activity.map.setTrafficInfoVisible(false);

										// Fires when appStartCount minus one is a multiple of 3
										// but not of 4, and the count exceeds 2. Example: count 4
										// gives 3, which qualifies; count 10 gives 9, which
										// qualifies; count 13 gives 12, which is divisible by 4,
										// so it is skipped.
										if (((AppSettings.appStartCount -1) % 3 == 0) && ((AppSettings.appStartCount -1) % 4 != 0)
												&& (AppSettings.appStartCount>2) && AppUtils.isOfflineAccess()) {
											AppSettings.countAppStart(activity);
											// The offline-map check runs three seconds later on a
											// single-thread executor, off the UI thread.
											ScheduledThreadPoolExecutor zeitDelay = new ScheduledThreadPoolExecutor(1);
											Runnable action = new Runnable() {
												public void run() {
													MapDownloadTask.ensureOfflineMaps(activity, null);
												}
											};
											zeitDelay.schedule(action, 3, TimeUnit.SECONDS);
										}
									}
								}
								// The position icon and both marker bitmaps must exist before
								// placePositionMarker and the mode listener use them.
								activity.markerImage = new Image();
								activity.markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker);
								activity.markerBitmap3d = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker_3d);
								activity.markerImage.setBitmap(activity.markerBitmap);

								activity.placePositionMarker();

								// The controller is built after infoBubble exists because it is
								// passed in; all listeners below reach the controller through
								// activity.mapController.
								activity.mapController = new MapController(activity, activity.map, activity.infoBubble, false);

								WarnerRouteManager.instance.refreshRoutes();
								activity.mapController.tileFlags = 0x1388;

								// lastLocation stays null without a bound service; updateMapScheme
								// then gets null, and its result becomes lastUpdateTime.
								Location lastLocation = null;
								if( activity.serviceBinder != null)
									lastLocation = activity.serviceBinder.getLastLocation();
								activity.lastUpdateTime = activity.mapController.updateMapScheme(lastLocation);

								// Maps a mode number to marker style and orientation: 0 is flat
								// and heading-up, 1 is flat and north-up, 2 is 3D and heading-up.
								// Any other value keeps the previous flags.
								activity.mapController.mapModeListener = new MapController.MapModeListener() {
									@Override
									public void onMapModeChanged(int mode)
									{
										if(activity.mapController.manualMapMode)
											DebugLog.log("Kartenmodus: ", "Hand weg");
										else
											DebugLog.log("Kartenmodus: ", "Umschaltung");

										switch (mode) {
											case 0:
												activity.flatMarker = true;
												activity.headingUp = true;
												break;
											case 1:
												activity.flatMarker = true;
												activity.headingUp = false;
												break;
											case 2:
												activity.flatMarker = false;
												activity.headingUp = true;
												break;
										}

										// Only in north-up mode is the marker rotated by the GPS
										// heading; in heading-up mode the map turns instead, so
										// the rotation stays 0.
										activity.markerRotation = 0;
										if (!activity.headingUp && PositioningManager.getInstance().getPosition() != null) {
											activity.markerRotation = (int) PositioningManager.getInstance().getPosition().getHeading();
										}
										// buildMarkerImage runs first, then its bitmap is replaced
										// by the rotated flat or 3D source bitmap.
										activity.buildMarkerImage();
										if (!activity.flatMarker) {
											activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap3d, activity.markerRotation));
										} else {
											activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap, activity.markerRotation));
										}

										if(activity.positionMarker != null) activity.positionMarker.setIcon(activity.markerImage);

										// The map is recentred with the new orientation and tilt:
										// the bearing only when heading-up, and a tilt of 73 only
										// for the 3D marker. Example: mode 2 with a fix bearing 45
										// centres with orientation 45 and tilt 73; mode 1 gives 0
										// and 0.
										GeoCoordinate c = null;
										Location lastLocation = null;
										float bearing = 0f;
										float pitch = 73f;
										if( activity.serviceBinder != null) {
											lastLocation = activity.serviceBinder.getLastLocation();
											if( lastLocation != null) {
												c = new GeoCoordinate(lastLocation.getLatitude(), lastLocation.getLongitude());
											}
										}
										if(lastLocation != null) bearing = lastLocation.getBearing();
										// The service location wins. The saved map position is the
										// fallback.
										if(c == null) {
											if (activity.savedPosition != null)
												c = activity.savedPosition.getCoordinate();
										}
										// Without any coordinate the map is not moved, only
										// rotated and tilted.
										if(c != null) {
											activity.map.setCenter(c, Map.Animation.LINEAR, -1, activity.headingUp ? bearing : 0, activity.flatMarker ? 0 : pitch);
										} else {
											activity.map.setOrientation(activity.headingUp ? bearing : 0);
											activity.map.setTilt(activity.flatMarker ? 0 : pitch, Map.Animation.LINEAR);
										}
									}
								};

								// After every pan, zoom or rotation, the visible bounding box is
								// handed to refreshTiles on a new thread, keeping that work off
								// the thread that delivers the callback.
								activity.map.addTransformListener(new Map.OnTransformListener() {
									@Override
									public void onMapTransformStart() {
									}
									@Override
									public void onMapTransformEnd(MapState mapState) {
										Thread t = new Thread(new Runnable() {
											@Override
											public void run() {
												activity.mapController.refreshTiles(activity.map.getBoundingBox(), false);
											}
										});
										t.start();
									}
								});

								// Any touch interaction ends automatic following unless the user
								// has already switched to manual mode.
								if (activity.mapFragment.getMapGesture() != null) {
									activity.mapFragment.getMapGesture().addOnGestureListener(
											new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
												@Override
												public void onPanStart() {
													// Panning is treated like a multi-finger
													// manipulation.
													onMultiFingerManipulationStart();
												}

												@Override
												public void onMultiFingerManipulationStart() {
													if (!activity.mapController.manualMapMode) {
														activity.mapController.disableAutoFollow();
													}
												}

												@Override
												public boolean onTapEvent(PointF pointF) {
													if (!activity.mapController.manualMapMode) {
														activity.mapController.disableAutoFollow();
													}
													// Returning false lets the map handle the tap as
													// well.
													return false;
												}

												@Override
												public void onMultiFingerManipulationEnd() {
													// The marker rotation becomes the GPS heading minus
													// the map orientation, truncated to an int. Example:
													// heading 90 and orientation 30 give 60; without a
													// position it is 0. The icon is rebuilt only when
													// the value changes.
													int orientationDiffernce;
													if (PositioningManager.getInstance().getPosition() != null) {
														orientationDiffernce = (int) (PositioningManager.getInstance().getPosition().getHeading() - activity.map.getOrientation());
													} else
														orientationDiffernce = 0;

													if (orientationDiffernce != activity.markerRotation) {
														activity.markerRotation = orientationDiffernce;
														activity.buildMarkerImage();
														if (!activity.flatMarker) {
															activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap3d, activity.markerRotation));
														} else {
															activity.markerImage.setBitmap(GeoUtils.rotateBitmap(activity.markerBitmap, activity.markerRotation));
														}
														if (activity.positionMarker != null)
															activity.positionMarker.setIcon(activity.markerImage);
													}
												}

												@Override
												public boolean onLongPressEvent(PointF pointF) {
													// Only one search marker exists at a time: the
													// previous one is removed before a new one is placed
													// at the pressed pixel.
													if ((activity.mapController.searchMarker != null) && (activity.mapController.searchMarker.get() != null)) {
														activity.map.removeMapObject(activity.mapController.searchMarker.get());
													}
													GeoCoordinate clickPos = activity.map.pixelToGeo(pointF);
													if (clickPos != null) {
														// The marker is held only weakly by the controller.
														// The local reference keeps it alive until the map's
														// addMapObject reference does.
														MapMarker newMarker = new MapMarker(clickPos, (new MapMarker()).getIcon());
														activity.mapController.searchMarker = new WeakReference<>(newMarker);
														String info = activity.getString(R.string.destination_from_map);
														newMarker.setTitle(info);
														// The highest z-index keeps the search marker above
														// all other map objects.
														newMarker.setZIndex(Integer.MAX_VALUE);
														newMarker.resetVisibleMask(true);
														newMarker.setVisible(true);
														activity.map.addMapObject(newMarker);
														if (activity.infoBubble != null)
															activity.infoBubble.show(newMarker);
													} else {
														// pixelToGeo gave no coordinate, so the user is told
														// the position could not be set.
														AppUtils.showInfoDialog(activity, activity.getString(R.string.setposition_frommap_failed));
													}

													// The long press is always consumed.
													return true;
												}

												@Override
												public boolean onMapObjectsSelected(List<ViewObject> list) {
													Poi poi = null;
													for (ViewObject object : list) {
														switch (object.getBaseType()) {
															case PROXY_OBJECT:
																MapProxyObject proxyObject = (MapProxyObject) object;
																if (proxyObject.getType() == MapProxyObject.Type.TRAFFIC_EVENT) {
																	TrafficEvent trafficEvent = ((TrafficEventObject) proxyObject).getTrafficEvent();
																	Toast.makeText(activity.getApplicationContext(), trafficEvent.getEventText(), Toast.LENGTH_LONG).show();
																}
																break;
															default:
																// The class is compared exactly, so only plain
																// MapMarker instances are handled, not subclasses.
																if (object.getClass() != MapMarker.class)
																	break;
																MapMarker marker = ((MapMarker) object);

																// A marker is handled only if it belongs to a cached
																// map layer or has a title. After a 50 ms vibration,
																// an untitled one gets a placeholder title.
																if((CacheManager.mapLayerCache.findLayer(marker) != null) || (marker.getTitle() != null)) {
																	Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
																	if(v != null) v.vibrate(50);

																	if (marker.getTitle() == null)
																		marker.setTitle(activity.getString(R.string.no_description_available));

																	// A tap on the search marker offers the route actions
																	// from the last GPS fix to it and stores it as a
																	// destination.
																	if ((activity.mapController.searchMarker != null) && (activity.mapController.searchMarker.get() != null) && (marker == activity.mapController.searchMarker.get())) {
																		if (activity.infoBubble != null)
																			activity.infoBubble.show(marker);
																		StyledAlertBuilder builder = new StyledAlertBuilder(activity);
																		activity.runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				// Without a last location, the route menu and saving
																				// are skipped and a GPS message is shown instead.
																				Location coord = AppUtils.getLastLocation();
																				if(coord != null)
																				{
																					AppUtils.showRouteActionMenu(
																							activity,
																							coord.getLatitude(),	coord.getLongitude(),
																							activity.mapController.searchMarker.get().getCoordinate().getLatitude(),
																							activity.mapController.searchMarker.get().getCoordinate().getLongitude());
																					// The stored destination takes the search marker's
																					// coordinate and title, plus the current time in
																					// milliseconds.
																					DestinationDbHelper destinationDb = new DestinationDbHelper(activity);
																					destinationDb.saveDestination(destinationDb.createDestination(
																							activity.mapController.searchMarker.get().getCoordinate().getLongitude(),
																							activity.mapController.searchMarker.get().getCoordinate().getLatitude(),
																							activity.mapController.searchMarker.get().getTitle(),
																							System.currentTimeMillis()));
																				}
																				else AppUtils.showMessageAsync(activity.getString(R.string.gps_signal_missing));
																			}
																		});
																	} else if (CacheManager.mapLayerCache.findLayer(marker) != null) {
																		// A cached layer marker opens the info panel for the
																		// POI of its InfoBubble, after centering on it.
																		InfoBubble tmpBubble = CacheManager.mapLayerCache.findLayer(marker);
																		if (tmpBubble != null)
																			poi = tmpBubble.getPoi();
																		if (poi != null) {
																			activity.map.setCenter(new GeoCoordinate(poi.latitude, poi.longitude), Map.Animation.LINEAR, -1, -1, -1);
																			activity.toggleInfoPanel(true, poi, AppSettings.poiDetailsSize);
																		}
																	} else {
																		// Any other titled marker is turned into a temporary
																		// Poi from its description, title and coordinate, so
																		// the same info panel can show it.
																		poi = new Poi();
																		poi.label = marker.getDescription();
																		poi.name = marker.getTitle();
																		poi.latitude = marker.getCoordinate().getLatitude();
																		poi.longitude = marker.getCoordinate().getLongitude();

																		activity.map.setCenter(new GeoCoordinate(poi.latitude, poi.longitude), Map.Animation.LINEAR, -1, -1, -1);
																		activity.toggleInfoPanel(true, poi, AppSettings.poiDetailsSize);
																	}
																	return true;
																}
																break;
														}
													}
													// Also returned when no object was handled.
													return true;
												}
											}, 1000, false);
								}

								// The button may be absent from the layout, in which case no
								// handler is set.
								final Button addPoiButton = (Button) activity.findViewById(R.id.btn_newpoi);
								if (addPoiButton != null) {

									// initial button state
									activity.updatePetrolButtonStyle(addPoiButton, true);

									// click listener
									addPoiButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v)
										{
											// Click handling takes the first matching case.
											// Version-code-eight builds use the petrol action;
											// camping or pro access opens the filter dialog;
											// without an active license the account dialog and
											// login are shown; otherwise the selection screen
											// opens for a single choice around the map centre.
											if(AppUtils.isVersionCodeEight()) activity.onPetrolButtonPressed(addPoiButton, activity.mapController, false);
											else if (AppUtils.isCampingOrProAllowed()) {
												PoibaseApp.instance.getPoiUpdater().getMapState().showFilterDialog(addPoiButton);
											}
											else if (!PoiServerClient.instance.hasActiveLicense()) {
												AppUtils.showCreateAccountDialog(activity, (activity.getString(R.string.user_account_or_login_missing)));
												activity.showLogin();
											}
											else
											{
												Intent intent = new Intent(activity, SelectOvActivity.class);
												// Pro or licensed users get a fixed group with some
												// categories filtered out and search hidden; others
												// get an empty group.
												if(AppUtils.hasProOrLicense()) {
													intent.putExtra("groupParam", "13");
													intent.putExtra("IsGroupSel", true);
													intent.putExtra("filterOut", "50,480,521,204,411,412");
													intent.putExtra("showSearch", false);
												}
												else intent.putExtra("groupParam", "");
												// The same request code goes into the extras and to
												// startActivityForResult, so the result can be
												// matched.
												intent.putExtra("requestCode", 1451);
												intent.putExtra("OnlySelectOne", true);
												intent.putExtra("gps_lat", activity.map.getCenter().getLatitude());
												intent.putExtra("gps_lon", activity.map.getCenter().getLongitude());
												activity.startActivityForResult(intent, 1451);
											}
										}
									});
								}

								// Initial zoom and centering run on a separate thread. The centre
								// is the service's last location, else the saved map position,
								// else AppUtils.centerMapOnLocation.
								new Thread(new Runnable() {
									public void run()
									{
										activity.map.setZoomLevel(15);

										Location lastLoc = activity.serviceBinder != null ? activity.serviceBinder.getLastLocation() : null;
										if (lastLoc != null)
										{
											GeoCoordinate geo = new GeoCoordinate(lastLoc.getLatitude(), lastLoc.getLongitude());
											activity.map.setCenter(geo, Map.Animation.NONE);
										}
										else
										{
											GeoCoordinate pos = AppSettings.loadLastMapPosition(activity);
											if(pos == null)
												AppUtils.centerMapOnLocation(activity, activity.map, Map.Animation.NONE);
											else
												activity.map.setCenter(new GeoCoordinate(pos.getLatitude(), pos.getLongitude()), Map.Animation.NONE);
										}

										if (AppUtils.isVersionCodeEight())
										{
											// Version-code-eight builds apply the filter
											// selections with a null filter before the first tile
											// refresh.
											activity.mapController.applyFilterSelections((CategoryFilter)null);
										}
										activity.mapController.refreshTiles(activity.map.getBoundingBox(), false);
										// A geo link the activity was opened with moves the map only after this centering.
										activity.openGeoLink();
									}
								}).start();

								// initial map mode
								activity.mapController.setMapMode(1);

								activity.addRouteIfAvailable();

								// Only onUpdateChecked acts. When an update is available it asks
								// the user: accepting starts the update in the background and
								// detaches the listener, while "Later" leaves it attached. With no
								// update the listener is detached at once.
								MapDownloadTask mapDownloadTask = new MapDownloadTask(new MapDownloadTask.MapLoaderListener() {
									@Override
									public void onUpdateChecked(MapDownloadTask task, boolean overwriteExisting, String packageVersion, String updateVersionAssume, MapLoader.ResultCode status) {
										String info = "map update: " + overwriteExisting+"/"+packageVersion+"/"+updateVersionAssume+"/"+status.toString();
										if(overwriteExisting) {
											ConfirmDialog confirmDialog = new ConfirmDialog(activity,
													activity.getString(R.string.update_available_1) + "<br><br>"
													+ activity.getString(R.string.installed) + " V" + packageVersion + "<br>"
													+ activity.getString(R.string.available) + " V" + updateVersionAssume + "<br><br>"
													 + activity.getString(R.string.installMapUpdateNowOrLater)
													,ConfirmDialog.DialogButtons.twoButtons);
											confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
												@Override
												public void onNegative(Boolean b)
												{

												}
												@Override
												public void onPositive(Boolean b)
												{
													AppUtils.showMessageAsync(activity.getString(R.string.InstallMapUpdateInBackground));
													task.loader.performMapDataUpdate();
													task.loader.removeListener(task);
												}
											};
											confirmDialog.negativeText = activity.getString(R.string.Later);
											confirmDialog.show();
										}
										else
											task.loader.removeListener(task);
									}

									@Override
									public void onProgress(int percent) {
									}

									@Override
									public void onPackageInstalled(MapDownloadTask task, MapPackage mapPackage,	MapLoader.ResultCode status) {
									}

									@Override
									public void onPackageFetched(MapDownloadTask task, MapPackage mapPackage, MapLoader.ResultCode status) {
									}

									@Override
									public void onPackageUpdated(MapDownloadTask task, MapPackage mapPackage, MapLoader.ResultCode status) {
									}
								});

								// hier prüfen wir, ob wir eine Map Aktualisierung machen wollen
								DebugLog.begin("check map updates.. : ").append(new Date().getTime() - AppSettings.offlineMapTimestamp).toString();
								// A zero timestamp means no check has been recorded yet; the
								// current time is stored and no check is made on this start.
								if (AppSettings.offlineMapTimestamp == 0) {
									AppSettings.offlineMapTimestamp = new Date().getTime();
									AppSettings.saveOfflineMapTimestamp(activity);
								} else {
									// timediff in tagen
									long tmpTimeDiff = new Date().getTime() - AppSettings.offlineMapTimestamp;
									// Integer division truncates to whole days. Example: 13.9 days
									// gives 13, so the check waits; 14 days is 1,209,600,000 ms.
									tmpTimeDiff = ((((tmpTimeDiff / 1000) / 60) / 60) / 24);
									// nach 14 tagen wollen wir prüfen, nur im Wlan wenn erlaubt
									if (tmpTimeDiff >= 14) {
										// offlineUpdateWifiOnly limits the check to Wi-Fi. The timestamp is
										// reset only when a check actually starts.
										if(!AppSettings.offlineUpdateWifiOnly.isEnabled() || AppUtils.isWifiConnected()) {
											// The timestamp is saved before the check starts, so a
											// check that fails is not repeated for another 14
											// days.
											AppSettings.offlineMapTimestamp = new Date().getTime();
											AppSettings.saveOfflineMapTimestamp(activity);
											// When checkForMapDataUpdate returns false the
											// listener is removed right away; otherwise
											// onUpdateChecked removes it.
											if (!mapDownloadTask.loader.checkForMapDataUpdate())
												mapDownloadTask.loader.removeListener(mapDownloadTask);
										}
									}
								}

								// Pending work in the bound service resumes only after the map is
								// set up.
								if (activity.serviceBinder != null)
									activity.serviceBinder.service.resumeIfPending();
								RouteManager.detachFromActivity(activity);
							}
						} else {
							// On failure only the error name is shown as a toast; no map fields
							// are set.
							final String err = error.name();
							System.out.println("ERROR: Cannot initialize Map Fragment");
							final String txt = "########################### map initialization ERROR ######################## " + err;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
			}
		});
	}
}
