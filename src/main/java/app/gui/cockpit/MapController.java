/*
 * Connects a map screen's buttons and dialogs to a map, the app-wide POI updater and the stored
 * settings. The activity is held weakly and the map through a MapHolder. The constructor registers
 * this controller with the POI updater and wires the buttons. Filter dialogs and the
 * online/offline dialog write shared static state in CampingFilters, OnlineOfflineSettingsHolder
 * and AppSettings, then call applyFilterSelections or applyOnlineState, which rebuild the category
 * filter and reload POI tiles through refreshTiles. While an AR controller is alive, map objects
 * go to the AR view instead of the map, and a single-thread scheduler with a version counter runs
 * the countdown back to automatic map mode.
 */
package app.gui.cockpit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import campingplus.poibase.de.R;

import com.here.android.mpa.ar.ARController;
import com.here.android.mpa.ar.ARIconObject;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Request;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.campinginfo.RecyclerViewActivity;
import de.calrenix.poibase.custom.Controls.LockableButton;
import de.calrenix.poibase.custom.Controls.LockableButtonOfflineToggle;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.gui.SelectOvActivity;

import poi.cache.CacheManager;
import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.ConfirmDialog.DialogButtons;
import app.destinations.ForegroundTracker;
import app.destinations.GeoUtils;
import app.destinations.InfoBubbleMarker;
import app.destinations.MapDownloadTask;
import app.destinations.MapDownloadTask.MapDownloadCallback;
import app.destinations.StyledAlertBuilder;
import app.destinations.WarnerRouteManager;
import poi.filter.CategoryFilter;
import app.marker.InfoBubble;
import app.marker.PoiTileLoader;
import app.marker.PoiUpdater;
import app.poi.model.OfflinePois;
import app.settings.AppSettings;
import app.settings.WarningManager;
import app.settings.online.OnlineOfflineSettings;
import app.settings.online.OnlineOfflineSettings.OnlineOfflineSettingsHolder;
import app.settings.range.SpritSortSetting;
import app.settings.sync.UpdateIntervalSetting;
import app.settings.ui.ConfirmClickListener;
import app.settings.ui.ListItemClickListener;
import app.settings.ui.MultiChoiceSetting;
import app.settings.ui.SaveClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MapController {

	/**
	 * Receives an integer map mode in the same 0 to maxMapMode range that setMapMode accepts.
	 */
	public interface MapModeListener {
		void onMapModeChanged(int mode);
	}

	public boolean isEnabledFlag() {
		return true;
	}

	/**
	 * Wraps the map so the controller can keep a holder whose map may be null; isActive checks
	 * both levels before the map is used.
	 */
	public class MapHolder {
		public MapHolder(Map m) {
			map = m;
		}

		public Map map;
	}

	/**
	 * Returns null when there is no holder, so callers must check before calling map methods.
	 */
	public Map getMap() {
		if (mapHolder != null) {
			return mapHolder.map;
		} else {
			return null;
		}
	}

	/**
	 * True only when both the holder and its map exist; most map access in this class is guarded
	 * by this check.
	 */
	public final boolean isActive(MapHolder mapHolder) {
		return mapHolder != null && mapHolder.map != null;
	}

	/**
	 * Weak, so the controller does not keep a closed activity in memory; get() returns null once
	 * the activity has been collected.
	 */
	public WeakReference<Activity> activityRef;

	/**
	 * Checks only that the reference still points to an activity, not whether that activity is
	 * finishing.
	 */
	public final boolean isActivityAlive(WeakReference<Activity> actRef) {
		if (actRef == null) {
			return false;
		}
		if (actRef.get() == null) {
			return false;
		}

		return true;
	}

	public Activity getActivity() {
		WeakReference<Activity> ref = this.activityRef;
		return ref != null ? ref.get() : null;
	}

	/**
	 * Holds the map that refreshTiles, the add and remove methods and the search methods work on.
	 */
	public MapHolder mapHolder;
	/**
	 * The app-wide PoiUpdater, fetched in the constructor, which loads, resets and releases the
	 * POI tiles for this controller.
	 */
	public PoiUpdater mapDataManager;
	public InfoBubbleMarker markerListener;
	public MapModeListener mapModeListener;
	/**
	 * Current map mode; setMapMode gives 0 the 2D icon, 1 the north-up icon and 2 the 3D icon.
	 */
	public int mapMode;
	/**
	 * Upper bound for mapMode, lowered to 1 by the constructor when the map has no 3D support.
	 */
	public int maxMapMode = 2;
	// manuelle änderung der rotation wurde vorgenommen
	public boolean manualMapMode = false;
	/**
	 * Static 0 or 1 flag, set by the speedcam-only toggle in bindButtons and read back when that
	 * toggle is bound.
	 */
	public static int speedcamsOnly;
	/**
	 * Minimum map zoom at which refreshTiles loads tiles; the threshold is one higher while the
	 * map is tilted.
	 */
	public static int zoomThreshold;
	/**
	 * Zoom level of the tile grid that refreshTiles converts coordinates into, separate from the
	 * map's own zoom.
	 */
	public static int tileZoom;
	/**
	 * Passed unchanged to every loadTile call that refreshTiles makes.
	 */
	public int tileFlags;
	/**
	 * Weak link to the marker placed by the last search, so the next search can remove it from the
	 * map.
	 */
	public WeakReference<MapMarker> searchMarker = null;

	// zoom limits depend on the app variant
	static {
		// Camping or pro builds load tiles from zoom 9 on a zoom-9 grid, and every other build
		// uses threshold 11 with a zoom-12 grid. For camping builds, updateZoomThreshold may later
		// raise the threshold to 11.
		if (AppUtils.isCampingOrProAllowed()) {
			zoomThreshold = 9;
			tileZoom = 9;
		} else if (AppUtils.isVersionCodeEight()) {
			zoomThreshold = 11;
			tileZoom = 12;
		} else {
			zoomThreshold = 11;
			tileZoom = 12;
		}
		speedcamsOnly = 0;
	}

	/**
	 * Camping or pro builds hand the styling to BaseActivity when the activity is one; other
	 * builds pick a background drawable from the current list type.
	 */
	@TargetApi(24)
	public void updateCategoryIcon(Button btn) {
		if (AppUtils.isCampingOrProAllowed()) {
			if (activityRef.get() instanceof BaseActivity) {
				((BaseActivity) activityRef.get()).updatePetrolButtonStyle(btn,
						true);
			}

		} else {
			// Maps the list type to a drawable: Campingplaetze to the camping icon, Stellplaetze
			// to the places icon, CaravanMarkt to the market icon, and NOTHING or any other value
			// to the off icon.
			int resource = CampingFilters.state.listType == CampingFilters.PlaceType.Campingplaetze ? R.drawable.btn_camping_camping_info : CampingFilters.state.listType == CampingFilters.PlaceType.Stellplaetze ? R.drawable.btn_camping_places_info : CampingFilters.state.listType == CampingFilters.PlaceType.CaravanMarkt ? R.drawable.btn_camping_market_info : R.drawable.btn_camping_off_info;
			btn.setBackground(androidx.core.content.ContextCompat.getDrawable(
					PoibaseApp.instance, resource));
		}

	}

	/**
	 * Shows a single-choice dialog with a "show all" row and one row per place type. Row index 0
	 * means no type. Rows 1 to 3 become PlaceType.values()[index - 1], so the first three
	 * PlaceType constants must stay Campingplaetze, Stellplaetze and CaravanMarkt in that order.
	 */
	public void showFilterDialog(final Button categoryFilterBtn) {

		if (!isActivityAlive(activityRef)) {
			return;
		}
		// The anonymous listeners can only capture final variables, so this mutable holder carries
		// the chosen row from the list clicks to the OK and negative buttons. A list type outside
		// the four listed here leaves it at 0.
		final AtomicInteger indexAtomic = new AtomicInteger(0);
		if (CampingFilters.state.listType == CampingFilters.PlaceType.NOTHING) {
			indexAtomic.set(0);
		} else if (CampingFilters.state.listType == CampingFilters.PlaceType.Campingplaetze) {
			indexAtomic.set(1);
		} else if (CampingFilters.state.listType == CampingFilters.PlaceType.Stellplaetze) {
			indexAtomic.set(2);
		} else if (CampingFilters.state.listType == CampingFilters.PlaceType.CaravanMarkt) {
			indexAtomic.set(3);
		}
		// The summaries are built once when the dialog opens, and the toasts below reuse them.
		final String description = "("
				+ CampingFilters.state.buildSummary(
						CampingFilters.PlaceType.Campingplaetze, false)
				+ ")";
		final String description1 = "("
				+ CampingFilters.state.buildSummary(
						CampingFilters.PlaceType.Stellplaetze, false)
				+ ")";
		final String description2 = "("
				+ CampingFilters.state.buildSummary(
						CampingFilters.PlaceType.CaravanMarkt, false)
				+ ")";

		// In camping or pro builds the negative button is "edit filters" and opens the detail
		// screen. In other builds it is a cancel whose handler does nothing.
		String negBtn = AppUtils.isCampingOrProAllowed() ? PoibaseApp.instance
				.getString(R.string.editFilters)
				: PoibaseApp.instance.getString(R.string.cancel);
		AlertDialog.Builder builder1 = new StyledAlertBuilder(activityRef.get());
		builder1.setTitle(PoibaseApp.instance.getString(R.string.filter))
				.setSingleChoiceItems(new CharSequence[]{
						PoibaseApp.instance.getString(R.string.show_all),
						PoibaseApp.instance
								.getString(R.string.campingplaces)
								+ " " + description,
						PoibaseApp.instance.getString(R.string.pitches)
								+ " " + description1,
						PoibaseApp.instance
								.getString(R.string.caravan_markets)
								+ " " + description2

				}, indexAtomic.get(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only records the row; nothing is applied until a button is pressed.
						indexAtomic.set(which);

					}
				}).setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Outside camping or pro builds, the sub-filters are dropped on every
						// confirmed choice, so only the place type survives.
						if (!AppUtils.isCampingOrProAllowed()) {
							CampingFilters.INSTANCE.filters.clear();
						}
						// For example, picking the pitches row (index 2) sets values()[1], and the
						// toast shows the pitches summary captured when the dialog opened.
						if (indexAtomic.get() > 0) {

							CampingFilters.state
									.setListType(CampingFilters.PlaceType.values()[indexAtomic
											.get() - 1]);
							if (CampingFilters.state.listType == CampingFilters.PlaceType.Campingplaetze) {
								Toast.makeText(
										activityRef.get(),
										PoibaseApp.instance.getString(R.string.filter)
												+ ": "
												+ PoibaseApp.instance
														.getString(R.string.campingplaces)
												+ " " + description,
										Toast.LENGTH_LONG).show();
							} else if (CampingFilters.state.listType == CampingFilters.PlaceType.Stellplaetze) {
								Toast.makeText(
										activityRef.get(),
										PoibaseApp.instance.getString(R.string.filter)
												+ ": "
												+ PoibaseApp.instance
														.getString(R.string.pitches)
												+ " " + description1,
										Toast.LENGTH_LONG).show();
							} else if (CampingFilters.state.listType == CampingFilters.PlaceType.CaravanMarkt) {
								Toast.makeText(
										activityRef.get(),
										PoibaseApp.instance.getString(R.string.filter)
												+ ": "
												+ PoibaseApp.instance
														.getString(R.string.caravan_markets)
												+ " " + description2,
										Toast.LENGTH_LONG).show();
							}
						} else {
							// The "show all" row resets the list type to NOTHING and clears the
							// sub-filters in every build.
							CampingFilters.state
									.setListType(CampingFilters.PlaceType.NOTHING);
							CampingFilters.INSTANCE.filters.clear();
							Toast.makeText(
									activityRef.get(),
									PoibaseApp.instance.getString(R.string.filter_off),
									Toast.LENGTH_LONG).show();
						}

						// When the cache has no filter yet, a new one is created and stored as
						// categoryFilter, so later calls find the same object.
						CategoryFilter selections = PoibaseApp.instance
								.getPoiUpdater().getCache() != null ? PoibaseApp.instance
								.getPoiUpdater().getCache()
								: (PoibaseApp.instance
										.getPoiUpdater().categoryFilter = new CategoryFilter());
						// Clearing first lets applyFilterSelections rebuild the selection purely
						// from the new list type and settings.
						selections.clear();
						applyFilterSelections(selections);
						updateCategoryIcon(categoryFilterBtn);
					}
				}).setNegativeButton(negBtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (AppUtils.isCampingOrProAllowed()) {
							// Index 0 has no place type whose details could be edited, so the user
							// is asked to choose a parent filter first.
							if (indexAtomic.get() == 0) {
								AppUtils.showMessageAsync(PoibaseApp.instance
										.getString(R.string.errChooseParentFilterFirst));

							} else {
								CampingFilters.state
										.setListType(CampingFilters.PlaceType.values()[indexAtomic
												.get() - 1]);
								CategoryFilter selections1 = PoibaseApp.instance
										.getPoiUpdater().getCache() != null ? PoibaseApp.instance
										.getPoiUpdater().getCache()
										: (PoibaseApp.instance
												.getPoiUpdater().categoryFilter = new CategoryFilter());
								selections1.clear();
								applyFilterSelections(selections1);
								updateCategoryIcon(categoryFilterBtn);
								// The camping filters of the new type are loaded after the
								// selection is applied and before the detail screen opens.
								CampingFilters.state.loadFilters(false);

								// Passes index - 1, the PlaceType ordinal, which
								// RecyclerViewActivity receives as the campingInfoSearch extra.
								openCampingInfo(indexAtomic.get() - 1);
							}
						}
					}
				});

		// Showing a dialog for an activity that is gone or finishing fails on Android, so in those
		// cases the dialog is dropped.
		if ((activityRef.get() != null)
				&& (!activityRef.get().isFinishing())) {
			builder1.show();

		}
	}

	/**
	 * When supports3d is false, maxMapMode becomes 1 and only modes 0 and 1 are valid. The
	 * controller registers itself as the POI updater's map state. It applies any selections
	 * carried in the launching intent, then wires the views on the UI thread.
	 */
	public MapController(Activity act, Map map, InfoBubbleMarker listener,
			boolean supports3d) {

		if (supports3d)
			this.maxMapMode = 2;
		else
			this.maxMapMode = 1;

		this.activityRef = new WeakReference<>(act);
		this.mapHolder = new MapHolder(map);
		mapDataManager = PoibaseApp.instance.getPoiUpdater();
		mapDataManager.setMapState(this);
		if (isActivityAlive(activityRef)) {
			CategoryFilter selections = null;
			// loadSelections builds the filter from the intent's extras; a null result leaves the
			// current filter untouched.
			selections = SelectOvActivity.loadSelections(selections, activityRef.get().getIntent(), false);
			if (selections != null) {
				applyFilterSelections(selections);
			}

			// runOnUiThread runs the block at once when already on the UI thread and posts it
			// otherwise, so the wiring may happen after the constructor has returned.
			activityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because a posted block can run after the activity is gone.
					if (isActivityAlive(activityRef)) {
						SeekBar iconScalerBar = ((SeekBar) activityRef.get().findViewById(R.id.icon_scaler));
						Button zoomInBtn = (Button) activityRef.get().findViewById(R.id.zoom_in);
						Button zoomOutBtn = (Button) activityRef.get().findViewById(R.id.zoom_out);
						Button zoomAutoBtn = (Button) activityRef.get().findViewById(R.id.zoom_auto);
						ImageButton mapModeButton = ((ImageButton) activityRef.get().findViewById(R.id.mapmode_button));
						ImageButton toolsButton = ((ImageButton) activityRef.get().findViewById(R.id.tools_button));
						ToggleButton seekBarButton = ((ToggleButton) activityRef.get().findViewById(R.id.seekbar_button));
						View viewWithSeekbar = activityRef.get().findViewById(R.id.iconScalerView);
						// Each view is null-checked because not every layout that uses this
						// controller contains all of them.
						if (iconScalerBar != null) {
							iconScalerBar.setProgress(AppSettings.iconScale);
							iconScalerBar.setOnSeekBarChangeListener(new IconScaleListener(MapController.this));
						}

						if (seekBarButton != null) {
							seekBarButton
									.setOnCheckedChangeListener(new VisibilityToggleListener(MapController.this, viewWithSeekbar));
							// The listener is attached before setChecked, so a change in checked
							// state here already reaches VisibilityToggleListener. The explicit
							// visibility below also covers the case where the state did not
							// change.
							seekBarButton.setChecked(AppSettings.primaryFlag256.getValue());
							if (!AppSettings.primaryFlag256.getValue()) {
								viewWithSeekbar.setVisibility(View.INVISIBLE);
							} else {
								viewWithSeekbar.setVisibility(View.VISIBLE);
							}
						}
						if (zoomInBtn != null) {
							zoomInBtn.setOnClickListener(new ZoomInClickListener(MapController.this));

						}
						if (zoomOutBtn != null) {
							zoomOutBtn.setOnClickListener(new ZoomOutClickListener(MapController.this));

						}
						if (zoomAutoBtn != null) {
							zoomAutoBtn.setOnClickListener(new StartClickListener(MapController.this));

						}
						if (mapModeButton != null) {
							mapModeButton
									.setOnClickListener(new ModeCycleClickListener(MapController.this));

						}
						if (toolsButton != null) {
							toolsButton
									.setOnClickListener(new QuickMenuClickListener(MapController.this));

						}
						// Uses the activity as the root for the remaining button lookups and
						// listeners.
						bindButtons(activityRef.get());

					}
				}
			});
		}
		this.markerListener = listener;
	}

	/**
	 * Shows the toggle as checked only when both the POI setting and the map setting are on; a
	 * single setting on leaves it unchecked.
	 */
	public void refreshOfflineToggle() {
		if (isActivityAlive(activityRef)) {

			activityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LockableButtonOfflineToggle offBtn = (LockableButtonOfflineToggle) findViewOf(
							activityRef.get(), R.id.offline_button);
					if (offBtn != null) {
						if (OnlineOfflineSettingsHolder.instance.isPoisEnabled()
								&& OnlineOfflineSettingsHolder.instance.isMapEnabled())
							offBtn.setChecked(true);
						else
							offBtn.setChecked(false);
					}
				}

			});

		}
	}

	public final Object lock = new Object();

	/**
	 * When this holds a live controller, the add and remove methods send markers to the AR view
	 * instead of the map, and refreshTiles loads tiles at any zoom.
	 */
	public volatile WeakReference<ARController> arController;

	public void setArController(ARController controller) {
		arController = new WeakReference<>(controller);
	}

	/**
	 * Single-thread scheduler for the return-to-auto countdown; startAutoCountdown replaces it on
	 * each call.
	 */
	public ScheduledThreadPoolExecutor countdownExecutor = new ScheduledThreadPoolExecutor(
			1);
	// nummer current countdown
	public int countdownVersion = 0;

	/**
	 * elapsedRealtime value, in milliseconds, of the last periodic switchMap made in refreshTiles.
	 */
	public long lastRefreshTime = 0L;

	/**
	 * Puts the map into manual mode and steps mapMode back by one, wrapping below zero. For
	 * example, with maxMapMode 2, mode 0 becomes 2. Navigation stops moving the map, and only a
	 * CockpitActivity starts the countdown back to automatic.
	 */
	public void disableAutoFollow() {
		countdownVersion++;
		if (!isActivityAlive(activityRef)) {
			return;
		}
		final boolean isCockpit = activityRef.get() instanceof CockpitActivity;
		manualMapMode = true;

		mapMode--;
		if (mapMode < 0) {
			mapMode = maxMapMode;
		}
		((ImageButton) activityRef.get().findViewById(R.id.mapmode_button))
				.setBackgroundResource(R.drawable.btn_map_mode_manual);
		if (isCockpit) {
			startAutoCountdown();
		}
		// Setting the navigation map update mode to NONE keeps guidance from re-centering the map
		// the user has just moved.
		NavigationManager naviManager = GpsStatus.navigationManager;
		if (naviManager != null)
			naviManager.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE);

	}

	/**
	 * Cancels any pending countdown and schedules a new one. Ten seconds later it clicks the map
	 * mode button on the UI thread, letting that button's listener leave manual mode.
	 */
	public void startAutoCountdown() {
		countdownVersion++;
		String message = "countdownfor Auto: " + countdownVersion;
		// The policy must be set before shutdown, so the delayed task already queued on the old
		// executor is discarded instead of still running.
		countdownExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		countdownExecutor.shutdown();
		countdownExecutor = new ScheduledThreadPoolExecutor(1);
		// For example, a countdown started with version 5 does nothing if setMapMode has since
		// raised the counter to 6.
		final int version = countdownVersion;
		countdownExecutor.schedule(new Runnable() {

			@Override
			public void run() {
				String postMessage = "countdownfor Auto post: " + countdownVersion;
				// All three must hold: no newer countdown or mode change, the activity still
				// present, and the map still in manual mode.
				if (version == countdownVersion && isActivityAlive(activityRef) && manualMapMode) {
					String clickMessage = "countdownfor Auto post callonclick: " + countdownVersion;
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Exceptions from the click are caught and printed, so a failing
							// listener does not crash the UI thread.
							try {
								ImageButton button1 = ((ImageButton) activityRef.get()
										.findViewById(R.id.mapmode_button));
								if (button1 != null) {
									String uiMessage = "countdownfor Auto post callonclick onui: " + countdownVersion;
									button1.callOnClick();

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					});

				}
			}

		}, 10L, TimeUnit.SECONDS);

	}

	/**
	 * Builds "<audio output> <on>" when not muted and "<audio output> <off>" when muted. The toast
	 * is skipped if the activity is gone.
	 */
	public final void showAudioOutputToast(boolean muted) {
		String wapp = "";
		wapp = PoibaseApp.instance.getString(R.string.audio_output)
				+ " ";

		if (!muted) {
			wapp += PoibaseApp.instance.getString(R.string.str_turn_on);
		} else {
			wapp += PoibaseApp.instance.getString(R.string.str_turn_off);
		}
		if (isActivityAlive(activityRef)) {
			Toast.makeText(activityRef.get(), wapp, Toast.LENGTH_LONG).show();
		}
	}

	public static void applyAudioOutput(MapController that, boolean muted) {
		that.showAudioOutputToast(muted);
	}

	/**
	 * Reads the stored online/offline value on the main thread. Map is labelled OFFLINE when
	 * GeoUtils.hasFlag reports flag 1, and POIs are labelled OFFLINE when it reports flag 2.
	 * Pro-only-online builds never show it, and it appears only while the app is started or its
	 * service runs.
	 */
	public static void showOnlineModeToast() {
		if (AppUtils.isProOnlyOnline()) {
			return;
		}

		if (PoibaseApp.instance.appStarted || PoibaseApp.serviceRunning) {
			AppUtils.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					OnlineOfflineSettings setting = OnlineOfflineSettingsHolder.instance;
					String mapMode = GeoUtils.hasFlag(setting.getValidValue().intValue(), 1) ? "OFFLINE" : "ONLINE";
					String poiMode = !GeoUtils.hasFlag(setting.getValidValue().intValue(), 2) ? "ONLINE" : "OFFLINE";

					String wapp = PoibaseApp.instance.getString(R.string.OnlineOfflineModeMap) + ": " + mapMode + " / " + "POIs: " + poiMode;

					Toast.makeText(PoibaseApp.instance, wapp, Toast.LENGTH_LONG)
							.show();
				}

			});
		}
	}

	/**
	 * Applies only to camping or pro builds. For example, with the POI setting off and a sort
	 * value of 2, the threshold becomes 11; any other combination gives 9.
	 */
	public static void updateZoomThreshold() {
		if (AppUtils.isCampingOrProAllowed()) {
			if (!OnlineOfflineSettingsHolder.instance.isPoisEnabled()
					&& SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() != 0) {
				zoomThreshold = 11;
			} else {
				zoomThreshold = 9;
			}
		}
	}

	/**
	 * Returns true only when the offline map setting is on and isAnyToggleOn is false. In that
	 * case the setting is switched back off, and the registration dialog appears if the activity
	 * is in the foreground. bindButtons uses the result to avoid a second dialog for POIs.
	 */
	public final boolean promptOfflineMapRegistration() {
		boolean mapOffline = OnlineOfflineSettingsHolder.instance.isMapEnabled();
		boolean needsRegistration = true;
		if (!mapOffline || PoibaseApp.instance.isAnyToggleOn()) {
			needsRegistration = false;
		} else {
			OnlineOfflineSettingsHolder.instance.setMapEnabled(false, true);
		}
		if (needsRegistration && isActivityAlive(activityRef) && ForegroundTracker.getInstance().inForeground
				&& isActivityAlive(activityRef)) {
			AppUtils.showProDialog(activityRef.get(),
					activityRef.get().getString(R.string.str_optionsfragment_offlinemapsregmsg_camping), false);
		}
		return needsRegistration;
	}

	/**
	 * Same pattern as promptOfflineMapRegistration, but for the offline POI setting and its
	 * registration message.
	 */
	public final boolean promptOfflinePoiRegistration() {
		boolean poisOffline = OnlineOfflineSettingsHolder.instance.isPoisEnabled();
		boolean needsRegistration = true;
		if (!poisOffline || PoibaseApp.instance.isAnyToggleOn()) {
			needsRegistration = false;
		} else {
			OnlineOfflineSettingsHolder.instance.setPoisEnabled(false, true);
		}
		if (needsRegistration && isActivityAlive(activityRef) && ForegroundTracker.getInstance().inForeground
				&& isActivityAlive(activityRef)) {
			AppUtils.showProDialog(activityRef.get(),
					activityRef.get().getString(R.string.str_poimaplayer_offlineregmsg), false);
		}
		return needsRegistration;
	}

	/**
	 * Builds "<only cams> <on>" or "<only cams> <off>" from the flag and shows it while the
	 * activity exists.
	 */
	public final void showCamsOnlyToast(boolean b) {
		String wapp = "";
		wapp = PoibaseApp.instance.getString(R.string.show_only_cams)
				+ " ";

		if (b) {
			wapp += PoibaseApp.instance.getString(R.string.str_turn_on);
		} else {
			wapp += PoibaseApp.instance.getString(R.string.str_turn_off);
		}
		if (isActivityAlive(activityRef)) {
			Toast.makeText(activityRef.get(), wapp, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Leaves manual mode and cancels any countdown, even when the activity is gone. An
	 * out-of-range value keeps the old mode; for example, 2 is ignored when maxMapMode is 1,
	 * though manual mode is still cleared.
	 */
	public void setMapMode(int b) {
		countdownVersion++;
		if (!isActivityAlive(activityRef)) {
			return;
		}
		manualMapMode = false;

		if (b <= maxMapMode && b >= 0) {
			mapMode = b;
			ImageButton btn = ((ImageButton) activityRef.get().findViewById(R.id.mapmode_button));
			if (btn != null) {
				switch (mapMode) {
					case 0:
						btn.setBackgroundResource(R.drawable.btn_map_mode_2d);

						break;
					case 1:
						btn.setBackgroundResource(R.drawable.btn_map_mode_north);

						break;
					case 2:
						btn.setBackgroundResource(R.drawable.btn_map_mode_3d);

						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * In AR mode, only MapMarkers with an InfoBubble layer that holds an AR icon are removed, from
	 * the AR view, and the map is left as is. Otherwise the whole list is removed from the map.
	 */
	public void removeMapObjects(List<MapObject> markers) {
		if (arController != null && arController.get() != null) {
			for (MapObject o : markers) {
				if (o instanceof MapMarker) {
					InfoBubble marker = CacheManager.mapLayerCache.findLayer((MapMarker) o);

					if (marker != null && marker.arIcon != null) {
						arController.get().removeARObject(marker.arIcon);

					}
				}
			}
		} else if (isActive(mapHolder)) {
			boolean wasRemoved = mapHolder.map.removeMapObjects(markers);
			String message = "removeMapObjects: " + wasRemoved;

		}
	}

	/**
	 * Single-object form of removeMapObjects, with the same AR-or-map choice.
	 */
	public void removeMapObject(MapObject o) {
		if (arController != null && arController.get() != null) {
			if (o instanceof MapMarker) {
				InfoBubble marker = CacheManager.mapLayerCache.findLayer((MapMarker) o);

				if (marker != null && marker.arIcon != null) {
					arController.get().removeARObject(marker.arIcon);

				}
			}
		} else if (isActive(mapHolder)) {
			mapHolder.map.removeMapObject(o);

		}
	}

	/**
	 * Delegates to promptOfflinePoiRegistration and returns true when the offline POI setting had
	 * to be switched off.
	 */
	public static boolean checkPoiOfflineFor(MapController that, boolean toast) {

		return that.promptOfflinePoiRegistration();
	}

	/**
	 * Delegates to promptOfflineMapRegistration and returns true when the offline map setting had
	 * to be switched off.
	 */
	public static boolean checkOfflineMapsFor(MapController that, boolean toast) {

		return that.promptOfflineMapRegistration();
	}

	/**
	 * In AR mode, each marker's AR icon is built once from its coordinate and icon and stored on
	 * the InfoBubble, so a later remove finds the same object. Markers without an icon or without
	 * a layer are skipped.
	 */
	public void addMapObjects(List<MapObject> markers) {
		if (arController != null && arController.get() != null) {
			for (MapObject o : markers) {
				if (o instanceof MapMarker) {
					InfoBubble marker = CacheManager.mapLayerCache.findLayer((MapMarker) o);

					if (marker != null && marker.marker.getIcon() != null) {
						if (marker.arIcon == null)
							marker.arIcon = new ARIconObject(marker.marker.getCoordinate(), (View) null, marker.marker.getIcon());
						arController.get().addARObject(marker.arIcon);

					}
				}
			}
		} else if (isActive(mapHolder)) {
			mapHolder.map.addMapObjects(markers);

		}
	}

	/**
	 * Single-object form of addMapObjects, with the same lazy AR icon creation.
	 */
	public void addMapObject(MapObject o) {
		if (arController != null && arController.get() != null) {
			if (o instanceof MapMarker) {
				InfoBubble marker = CacheManager.mapLayerCache.findLayer((MapMarker) o);

				if (marker != null && marker.marker.getIcon() != null) {
					if (marker.arIcon == null)
						marker.arIcon = new ARIconObject(marker.marker.getCoordinate(), (View) null, marker.marker.getIcon());
					arController.get().addARObject(marker.arIcon);

				}
			}
		} else if (isActive(mapHolder)) {
			mapHolder.map.addMapObject(o);

		}
	}

	/**
	 * Alpha encodes the state: 0.75 is active and 0.5 is inactive. For example, with isAutoState
	 * true and the auto button at 0.5, auto goes to 0.75 and zoom in/out go to 0.5. Any other
	 * alpha, such as the default 1.0, leaves all three unchanged.
	 */
	public static void updateZoomButtons(MapController that, boolean isAutoState) {
		if (that.isActivityAlive(that.activityRef)) {
			Button zoomInBtn = null, zoomOutBtn = null, zoomAutoBtn = (Button) that.activityRef
					.get().findViewById(R.id.zoom_auto);
			if (zoomAutoBtn != null) {
				zoomInBtn = (Button) that.activityRef.get().findViewById(
						R.id.zoom_in);
				zoomOutBtn = (Button) that.activityRef.get().findViewById(
						R.id.zoom_out);
				if (isAutoState) {
					if (zoomAutoBtn.getAlpha() == 0.5f) {
						zoomAutoBtn.setAlpha(0.75f);
						zoomInBtn.setAlpha(0.5f);
						zoomOutBtn.setAlpha(0.5f);
					}
				} else {
					if (zoomAutoBtn.getAlpha() == 0.75f) {
						zoomAutoBtn.setAlpha(0.5f);
						zoomInBtn.setAlpha(0.75f);
						zoomOutBtn.setAlpha(0.75f);
					}
				}
			} else {
				// Without the auto button, CockpitActivity is not told about the zoom state
				// either.
				return;
			}
			if (that.activityRef.get() instanceof CockpitActivity) {
				((CockpitActivity) that.activityRef.get())
						.setAutoZoom(isAutoState);
			}
		}
	}

	/**
	 * A null argument means the current cache filter, created when missing. The result is stored
	 * as categoryFilter and a FilterRunnable is started on a new thread each call.
	 */
	public CategoryFilter applyFilterSelections(CategoryFilter selections) {
		if (selections == null) {
			selections = PoibaseApp.instance.getPoiUpdater().getCache() != null ? PoibaseApp.instance
					.getPoiUpdater().getCache() : (PoibaseApp.instance
					.getPoiUpdater().categoryFilter = new CategoryFilter());
		}

		// Camping or pro builds first deselect every rating ID, then select those of the current
		// list type; NOTHING selects all three groups. For example, Stellplaetze keeps only the
		// pitch rating IDs selected.
		if (AppUtils.isCampingOrProAllowed()) {

			for (Integer id : CampingFilters.ratingStore.allRatingIds()) {
				selections.setSelected(id.intValue(), false);
			}
			if (CampingFilters.state.listType == CampingFilters.PlaceType.Campingplaetze
					|| CampingFilters.state.listType == CampingFilters.PlaceType.NOTHING) {

				for (Integer id : CampingFilters.ratingStore.campingRatingIds()) {
					selections.setSelected(id.intValue(), true);
				}
			}
			if (CampingFilters.state.listType == CampingFilters.PlaceType.Stellplaetze
					|| CampingFilters.state.listType == CampingFilters.PlaceType.NOTHING) {
				for (Integer id : CampingFilters.ratingStore.stellplatzRatingIds()) {
					selections.setSelected(id.intValue(), true);
				}
			}
			if (CampingFilters.state.listType == CampingFilters.PlaceType.CaravanMarkt
					|| CampingFilters.state.listType == CampingFilters.PlaceType.NOTHING) {
				for (Integer id : CampingFilters.ratingStore.marktRatingIds()) {
					selections.setSelected(id.intValue(), true);
				}
			}

			// A minimum-stars filter replaces the type selection with the camping ratings that
			// reach it. For example, with progress 3, entries with 3, 4 or 5 stars are selected
			// and 2-star entries are not.
			FilterItem filterItem = CampingFilters.INSTANCE.getMinCategoryFilter();
			if (filterItem != null) {
				selections.clear();
				for (CampingFilters.RatingStore.RatingEntry ratingEntry : CampingFilters.ratingStore.campingRatings) {
					if (ratingEntry.stars.intValue() >= filterItem.progress) {

						String message = "Sterne selektiert: " + ratingEntry.id;

						selections.setSelected(ratingEntry.id.intValue(), true);
					}
				}
			}
		}
		// Every build resets both flags for all IDs in CampingFilters before the rules below
		// apply.
		for (Integer id : CampingFilters.allIds()) {
			selections.setSelected(id.intValue(), false);
			selections.setExcluded(id.intValue(), false);
		}
		// If anything is still selected, the IDs for the current type are added. Otherwise the
		// sort setting decides which groups are excluded. For example, value 2 excludes the
		// general, camping and caravan IDs, leaving only pitches. Value 0 excludes the camping,
		// pitch and caravan groups, plus the general ones in camping or pro builds. Values with no
		// branch exclude nothing.
		if (selections.size() > 0) {
			ArrayList<Integer> list = CampingFilters.idsForType();
			if (list != null) {
				for (Integer id : list) {
					selections.setSelected(id.intValue(), true);
				}
			}
		} else {
			ArrayList<Integer> list = null;
			if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() == 0) {
				list = new ArrayList<Integer>(CampingFilters.CAMPING_IDS);
				list.addAll(CampingFilters.STELLPLATZ_IDS);
				list.addAll(CampingFilters.CARAVAN_IDS);
				if (AppUtils.isCampingOrProAllowed()) {
					list.addAll(CampingFilters.GENERAL_IDS);
				}
			} else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() == 1) {

				list = new ArrayList<Integer>(CampingFilters.GENERAL_IDS);
				list.addAll(CampingFilters.STELLPLATZ_IDS);
				list.addAll(CampingFilters.CARAVAN_IDS);
			} else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() == 2) {
				list = new ArrayList<Integer>(CampingFilters.GENERAL_IDS);
				list.addAll(CampingFilters.CAMPING_IDS);
				list.addAll(CampingFilters.CARAVAN_IDS);
			} else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() == 3) {
				list = new ArrayList<Integer>(CampingFilters.GENERAL_IDS);

				list.addAll(CampingFilters.CAMPING_IDS);
				list.addAll(CampingFilters.STELLPLATZ_IDS);
			} else if (AppUtils.isCampingOrProAllowed()
					&& SpritSortSetting.SpritSortSettingHolder.instance.getValidValue().intValue() == 4) {
				list = new ArrayList<Integer>(CampingFilters.CARAVAN_IDS);
				list.addAll(CampingFilters.CAMPING_IDS);
				list.addAll(CampingFilters.STELLPLATZ_IDS);
			}
			if (list != null) {
				for (Integer id : list) {
					selections.setExcluded(id.intValue(), true);
				}
			}
		}

		// When something is selected, the categories of the active warner route are added as well.
		if (AppUtils.isVersionCodeSix()
				|| AppSettings.euroDiesel > 0) {
			if (selections.size() > 0) {
				ArrayList<Integer> codes = WarnerRouteManager.instance
						.findActiveRoute().categories;
				if (codes != null) {
					for (Integer id : codes) {
						selections.setSelected(id.intValue(), true);
					}
				}
			}
		}
		// Stores the result before switchMap and refreshTiles so both work on the new filter.
		// FilterRunnable then gets its own thread for each call.
		PoibaseApp.instance.getPoiUpdater().categoryFilter = selections;

		PoibaseApp.instance.getPoiUpdater().switchMap(this);
		if (isActive(mapHolder)) {
			refreshTiles(mapHolder.map.getBoundingBox(), false);
		}

		if (selections != null) {
			new Thread(new FilterRunnable(MapController.this, selections)).start();
		}

		return selections;
	}

	/**
	 * Static, and takes an Activity or a View root. The off button shows only when search is
	 * allowed; the sound button only outside camping or pro builds; the speedcam-only button only
	 * with basic and search rights.
	 */
	public static void updateButtonVisibility(Object objectWithView) {
		LockableButton offBtn = (LockableButton) findViewOf(
				objectWithView, R.id.off_button);
		if (offBtn != null) {
			if (!AccessRules.isSearchAllowed()) {
				offBtn.setVisibility(View.GONE);

			} else {
				offBtn.setVisibility(View.VISIBLE);

			}
		}

		ToggleButton soundBtn = (ToggleButton) findViewOf(
				objectWithView, R.id.btnSound);
		if ((soundBtn != null)) {
			if (!AppUtils.isCampingOrProAllowed()) {
				AccessRules.isSearchAllowed();
				soundBtn.setVisibility(View.VISIBLE);

			} else {

				soundBtn.setVisibility(View.GONE);

			}
		}

		ToggleButton isSpeedbutton = (ToggleButton) findViewOf(
				objectWithView, R.id.btnModeSpeedcamOnly);
		if ((isSpeedbutton != null)) {
			if (!AccessRules.isBasicAllowed()

					|| (!AccessRules.isSearchAllowed())) {

				isSpeedbutton.setVisibility(View.GONE);

			} else {

				isSpeedbutton.setVisibility(View.VISIBLE);

			}
		}

		ToggleButton categoryButton = (ToggleButton) findViewOf(
				objectWithView, R.id.select_categories);

		if ((categoryButton != null)) {

			// The category button is hidden in camping or pro builds, or when neither basic nor
			// offline rights exist, or with a pro license; otherwise its layout visibility is left
			// as it is.
			if (AppUtils.isCampingOrProAllowed()) {

				categoryButton.setVisibility(View.GONE);

			} else {

				if ((!AccessRules.isBasicAllowed()
						&& !AccessRules.isOfflineAllowed())
						|| AppUtils.hasProOrLicense()) {

					categoryButton.setVisibility(View.GONE);

				}
			}
		}

		// The small filter button is made visible in camping or pro builds and is not hidden here
		// in any other build.
		if (AppUtils.isCampingOrProAllowed()) {

			Button categoryFilterBtn = (Button) findViewOf(
					objectWithView, R.id.petrol_small_btn);
			if (categoryFilterBtn != null) {
				categoryFilterBtn.setVisibility(View.VISIBLE);

			}
		}

	}

	/**
	 * A null Boolean leaves that setting unchanged. Map state is written only with offline access,
	 * and true turns the map engine offline. A POI change resets and reloads the tiles when a
	 * controller is given. The toggle and the POI refresh run whenever that is not null.
	 */
	public static void applyOnlineState(MapController that,
			Boolean isOnlinePoi, Boolean isOnlineMap, boolean forceMessage) {

		if (AppUtils.isOfflineAccess()) {

			if (isOnlineMap != null) {
				OnlineOfflineSettingsHolder.instance.setMapEnabled(isOnlineMap.booleanValue(), true);
				if (MapEngine.isInitialized()) {
					String message = "MapEngine setOnline: " + !isOnlineMap.booleanValue();
					MapEngine.setOnline(!isOnlineMap);
					// Traffic stays on in offline mode unless trafficOffWhenOffline is set.
					if (isOnlineMap && !AppSettings.trafficOffWhenOffline.getValue())
						MapEngine.enableTrafficInOfflineMode(true);
				}
			}
		}

		if (isOnlinePoi != null) {
			// Version-eight builds do not store the POI value, but their tiles are still reset and
			// refreshed below.
			if (!AppUtils.isVersionCodeEight()) {
				OnlineOfflineSettingsHolder.instance.setPoisEnabled(isOnlinePoi.booleanValue(), true);
			}
			if (that != null) {
				that.mapDataManager.resetTiles(that);
				if (that.isActive(that.mapHolder))
					that.refreshTiles(that.mapHolder.map.getBoundingBox(), false);
			}
		}
		if (that != null) {
			that.refreshOfflineToggle();
			if (that.isActivityAlive(that.activityRef)) {
				that.activityRef.get().runOnUiThread(new PoiRefreshRunnable(that));

			}
		}
		if (forceMessage) {
			showOnlineModeToast();
		}

	}

	/**
	 * Returns null for any object that is neither an Activity nor a View, including null.
	 */
	public static View findViewOf(Object objectWithView, int resourceId) {
		View view = null;

		if (objectWithView instanceof Activity) {

			view = ((Activity) objectWithView).findViewById(resourceId);
		} else if (objectWithView instanceof View) {

			view = ((View) objectWithView).findViewById(resourceId);

		}
		return view;

	}

	/**
	 * A fresh filter with only the IDs of the current camping type selected.
	 */
	public static CategoryFilter buildDefaultSelections() {
		CategoryFilter selections = new CategoryFilter();
		selections.clear();

		for (Integer id : CampingFilters.idsForType()) {
			selections.setSelected(id.intValue(), true);

		}
		return selections;
	}

	/**
	 * Wires the offline, off, sound, speedcam-only and category buttons under the given root,
	 * which may be an Activity or a View. Visibility is applied first, so the rules in
	 * updateButtonVisibility hold before listeners are attached.
	 */
	@TargetApi(24)
	public void bindButtons(Object objectWithView) {

		updateButtonVisibility(objectWithView);
		final MapController that = this;

		final LockableButtonOfflineToggle offlineButton = (LockableButtonOfflineToggle) findViewOf(
				objectWithView, R.id.offline_button);
		if (offlineButton != null) {
			// Opens a multi-choice dialog over the online/offline setting. SaveClickListener and
			// ConfirmClickListener both receive the callback, whose onCancel holds the follow-up
			// work.
			offlineButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isActivityAlive(activityRef)) {

						OnlineOfflineSettings setting = OnlineOfflineSettingsHolder.instance;
						Activity activity = activityRef.get();

						MultiChoiceSetting.EmptyCallback callback = new MultiChoiceSetting.EmptyCallback() {

							@Override
							public void onCancel() {
								// The map check runs first; if it had to revert the map setting,
								// the POI check is skipped, so at most one registration dialog
								// appears.
								boolean popupShown = OnlineOfflineSettingsHolder.instance.isMapEnabled()
										? checkOfflineMapsFor(that, true) : false;
								if (OnlineOfflineSettingsHolder.instance.isPoisEnabled() && !popupShown) {
									checkPoiOfflineFor(that, true);
								}

								// A non-camping, non-version-eight build with offline POIs
								// switched on but no downloaded data for the user is offered a
								// download before anything else happens.
								if (!AppUtils.isCampingOrProAllowed()
										&& !AppUtils.isVersionCodeEight()
										&& !OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER)
										&& OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
									if (isActivityAlive(activityRef)) {
										ConfirmDialog t = new ConfirmDialog(
												activityRef.get(),
												activityRef.get()
														.getString(R.string.str_optionsfragment_downloadofflinenow),
												DialogButtons.twoButtons);
										t.positiveText = activityRef.get().getString(
												R.string.str_optionsfragment_downloadnow);
										t.negativeText = activityRef.get().getString(
												R.string.cancel);
										t.listener = new ConfirmDialog.ConfirmListener() {

											@Override
											public void onPositive(
													Boolean dontAsk) {
												if (isActivityAlive(activityRef)) {
													((BaseActivity) activityRef.get())
															.toggleProgressDialog(true);

												}
												// The download runs off the UI thread. If it still
												// leaves no data for the user, offline POIs are
												// switched back off before the map step.
												new Thread() {
													@Override
													public void run() {

														OfflinePois.loadOffline(
																activityRef != null ? activityRef
																		.get() : null,
																OfflinePois.LoadType.DOWNLOADALL,
																OfflinePois.DownloadMode.SPEEDCAMS);
														if (isActivityAlive(activityRef)) {
															((BaseActivity) activityRef
																	.get())
																	.toggleProgressDialog(false);

														}
														if (!OfflinePois.hasData(
																OfflinePois.DownloadMode.ALL_FOR_USER)) {
															OnlineOfflineSettingsHolder.instance.setPoisEnabled(false, true);

														}

														if (isActivityAlive(activityRef)
																&& OnlineOfflineSettingsHolder.instance.isMapEnabled()) {
															MapDownloadTask
																	.ensureOfflineMaps(activityRef.get(), new MapDownloadCallback() {

																		@Override
																		public void onResult(
																				boolean success) {
																			if (isActivityAlive(activityRef)) {
																				showOnlineModeToast();

																			}
																			refreshOfflineToggle();
																		}

																	});
														} else {
															// Applies the current stored values to the
															// controller registered with the POI updater,
															// without a toast.
															applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
																	OnlineOfflineSettingsHolder.instance.isPoisEnabled(), OnlineOfflineSettingsHolder.instance.isMapEnabled(), false);

														}
													}

												}.start();
											}

											@Override
											public void onNegative(
													Boolean dontAsk) {
												// Declining the download switches offline POIs back
												// off, because no offline data exists for them.
												OnlineOfflineSettingsHolder.instance.setPoisEnabled(false, true);

											}

										};

										t.show();

									}
								} else {

									// Applies the new values at once. With offline maps on, it
									// shows the help dialog the first time, whose OK starts the
									// map download; once "don't ask" is stored, it downloads
									// directly.
									applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
											OnlineOfflineSettingsHolder.instance.isPoisEnabled(),
											OnlineOfflineSettingsHolder.instance.isMapEnabled(), false);

									if (OnlineOfflineSettingsHolder.instance.isMapEnabled()) {
										if (!AppSettings.offlineMapHelpDontAsk.getValue()
												&& isActivityAlive(activityRef)) {
											ConfirmDialog t = new ConfirmDialog(
													activityRef.get(), PoibaseApp.instance
													.getString(R.string.offline_button_help),
													DialogButtons.oneButton);
											// The "don't show again" box starts ticked, so either
											// button stores offlineMapHelpDontAsk unless the user
											// unticks it.
											t.dontShowChecked = true;
											t.positiveText = PoibaseApp.instance.getString(R.string.str_ok);

											t.listener = new ConfirmDialog.ConfirmListener() {

												@Override
												public void onPositive(
														Boolean dontAsk) {

													MapDownloadTask
															.ensureOfflineMaps(activityRef.get(), new MapDownloadCallback() {

																@Override
																public void onResult(
																		boolean success) {
																	if (isActivityAlive(activityRef)) {
																		showOnlineModeToast();

																	}
																	refreshOfflineToggle();
																}

															});

													if (dontAsk) {
														AppSettings.offlineMapHelpDontAsk.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);

													}

												}

												@Override
												public void onNegative(
														Boolean dontAsk) {
													if (dontAsk) {
														AppSettings.offlineMapHelpDontAsk.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);

													}

												}

											};
											t.show();
											// Returns here so the download starts only from the
											// dialog's OK, not a second time below.
											return;
										}
										if (isActivityAlive(activityRef)) {
											MapDownloadTask.ensureOfflineMaps(
													activityRef.get(),
													new MapDownloadCallback() {

														@Override
														public void onResult(boolean success) {
															if (isActivityAlive(activityRef)) {
																showOnlineModeToast();

															}
															refreshOfflineToggle();
														}

													});
										}
									} else if (isActivityAlive(activityRef)) {
										showOnlineModeToast();
									}

								}

							}
						};

						// The description array follows the SparseArray's index order, and
						// selectedBits is seeded with the stored value so the dialog opens showing
						// the current state.
						int selectedValue = setting.getValidValue();
						SparseArray<String> castedArray = setting.entries;
						String[] descriptions = new String[castedArray.size()];

						for (int i = 0; i < castedArray.size(); i++) {

							descriptions[i] = castedArray.valueAt(i);

						}
						setting.selectedBits.set(selectedValue);

						AlertDialog.Builder builder = new StyledAlertBuilder(
								activity);
						builder.setTitle(setting.getTitle())
								.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok),
										new SaveClickListener(setting,
												callback))
								.setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
										new ConfirmClickListener(setting,
												callback))

								.setAdapter(setting.new MultiChoiceAdapter(
												activity, descriptions),
										null);

						// The item listener can be set only after create(), because the list view
						// exists from then on; it replaces the adapter's null listener.
						AlertDialog alert = builder.create();
						alert.getListView()
								.setOnItemClickListener(
										new ListItemClickListener(
												setting,
												descriptions, castedArray,
												activity));

						alert.show();

					}
				}
			});
			// Syncs the toggle with the stored settings as soon as it is bound.
			refreshOfflineToggle();

		}

		final LockableButton offBtn = (LockableButton) findViewOf(
				objectWithView, R.id.off_button);
		// The off button gets a listener only while search is allowed, matching its visibility
		// rule.
		if (offBtn != null && AccessRules.isSearchAllowed()) {

			offBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PoibaseApp.instance.isAnyToggleOn()) {
						// The question is asked only when askBackgroundOnLeave is set and either
						// backgroundMonitoring is not 2 or autostartMode is 3. For example,
						// monitoring 2 with autostart 1 skips the dialog and just goes home.
						if (AppSettings.askBackgroundOnLeave.getValue()
								 && (AppSettings.backgroundMonitoring != 2 || AppSettings.autostartMode == 3)
								) {
							if (isActivityAlive(activityRef)) {

								ConfirmDialog t = new ConfirmDialog(activityRef.get(), activityRef.get()
										.getString(R.string.background_monitoring),
										 DialogButtons.twoButtons);
								t.setDontShowText(PoibaseApp.instance.getString(R.string.dont_ask_always_turnoff));
								t.listener = new ConfirmDialog.ConfirmListener() {
									@Override
									public void onPositive(
											final Boolean dontAsk) {
										// Background monitoring needs the map engine, so it is
										// initialised first. The forced background start and the
										// jump home happen only when initialisation reports no
										// error.
										MapEngine.getInstance().init(PoibaseApp.buildEngineContext(PoibaseApp.instance), new OnEngineInitListener() {
											@Override
											public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
												if (error == OnEngineInitListener.Error.NONE) {
													if (dontAsk) {
														AppSettings.askBackgroundOnLeave.setValue(false, AppSettings.SaveMode.SET_AND_SAVE);

													}

													PoibaseApp.clearShutdownHooks();

													PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_BackgroundStart);
													AppUtils.goToHomeScreen(activityRef.get());
												} else {
													AppUtils.showMessageAsync("Error code: " + error.name());

												}
											}
										});
									}

									@Override
									public void onNegative(Boolean dontAsk) {
										if (dontAsk) {
											AppSettings.askBackgroundOnLeave.setValue(false, AppSettings.SaveMode.SET_AND_SAVE);
										}

										PoibaseApp.clearShutdownHooks();
										PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_NoBackgroundStart);
										AppUtils.goToHomeScreen(activityRef.get());
									}

								};
								t.show();

							}
						} else {
							// Without the dialog, autostartMode 0 requests no background start,
							// and any other mode leaves the request as it is before going home.
							if (AppSettings.autostartMode == 0) {
								PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_NoBackgroundStart);
							}
							AppUtils.goToHomeScreen(activityRef != null ? activityRef
									.get() : null);
						}
					} else {
						if (isActivityAlive(activityRef)) {

							AppUtils.showProDialog(activityRef.get(), activityRef.get()
											.getString(R.string.str_poimaplayer_backgroundregmsg), false);

						}
					}
				}
			});

		}

		final ToggleButton btnSound = (ToggleButton) findViewOf(
				objectWithView, R.id.btnSound);
		// Checked means muted. For example, checking it stores muted true and shows the "off"
		// toast through applyAudioOutput.
		if (btnSound != null && !AppUtils.isCampingOrProAllowed()) {
			AccessRules.isSearchAllowed();
			btnSound.setChecked(WarningManager.muted);
			btnSound
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							String message = "Lautsprecher: " + !isChecked;
							PoibaseApp.clearShutdownHooks();
							WarningManager.muted = isChecked;

							applyAudioOutput(that, WarningManager.muted.booleanValue());

						}
					});

		}
		ToggleButton btnModeSpeedcamOnly = (ToggleButton) findViewOf(objectWithView,
				R.id.btnModeSpeedcamOnly);
		// Turning the toggle on or off writes both the static flag and the persisted setting. The
		// tile rebuild runs on a background thread while the toast shows at once.
		if (btnModeSpeedcamOnly != null) {
			btnModeSpeedcamOnly.setChecked(MapController.speedcamsOnly != 0);
			btnModeSpeedcamOnly
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							String message = "Nur Speedcams: " + isChecked;
							PoibaseApp.clearShutdownHooks();

							if (isChecked) {
								MapController.speedcamsOnly = 1;
								AppSettings.primaryFlag16384.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);

							} else {
								MapController.speedcamsOnly = 0;
								AppSettings.primaryFlag16384.setValue(false, AppSettings.SaveMode.SET_AND_SAVE);

								// When switched off while offline POIs are on and without offline
								// access, a message is shown about the speedcam-only offline
								// restriction.
								if (OnlineOfflineSettingsHolder.instance.isPoisEnabled() && isActivityAlive(activityRef) && !AppUtils.isOfflineAccess()) {
									AppUtils.showMessageAsync(activityRef.get().getString(R.string.str_poimaplayer_offlineonlyspeedcams));
								}
							}

							new Thread(new Runnable() {
								@Override
								public void run() {
									PoibaseApp.instance.getPoiUpdater().switchMap(MapController.this);
									if (isActive(mapHolder)) {
										refreshTiles(mapHolder.map.getBoundingBox(), false);
									}

								}
							}).start();

							showCamsOnlyToast(MapController.speedcamsOnly == 1);

						}
					});
		}

		// Makes sure a filter exists before the category button reads its state, creating and
		// storing one when the cache has none.
		CategoryFilter selections = PoibaseApp.instance.getPoiUpdater().getCache() != null ? PoibaseApp.instance
				.getPoiUpdater().getCache() : (PoibaseApp.instance
				.getPoiUpdater().categoryFilter = new CategoryFilter());
		ToggleButton categoryButton = (ToggleButton) findViewOf(objectWithView,
				R.id.select_categories);

		if (categoryButton != null) {
			// Hidden in version-eight and camping or pro builds. Otherwise, with basic or offline
			// rights, it shows checked while the filter needsLoading, and its clicks open the
			// category dialog.
			if (AppUtils.isVersionCodeEight()
					|| AppUtils.isCampingOrProAllowed()) {
				categoryButton.setVisibility(View.GONE);

			} else if (AccessRules.isBasicAllowed()
					|| AccessRules.isOfflineAllowed()) {

				if (selections != null && selections.needsLoading()) {
					categoryButton.setChecked(true);

				} else {
					categoryButton.setChecked(false);

				}
				if (AppUtils.isCampingOrProAllowed()) {
					if (selections != null) {
						CampingFilters.state.setListType(selections.getCategoryType());
					}
					updateCategoryIcon(categoryButton);

				}
				categoryButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppUtils.isCampingOrProAllowed()) {
							showCategoryFilterDialog(that);

						}
					}
				});

			}
		}

	}

	/**
	 * Acts as a toggle. With no filter, or one that does not need loading, SelectOvActivity opens
	 * with the current filter under request code 199. Otherwise the filter is cleared and
	 * reapplied, and a "filter off" toast follows. Either way the intent's showApp extra is set
	 * first.
	 */
	public static void showCategoryFilterDialog(final MapController that) {
		if (!that.isActivityAlive(that.activityRef)) {
			return;
		}
		if (that.activityRef.get().getIntent() != null) {
			that.activityRef.get().getIntent()
					.putExtra("showApp", true);
		}
		CategoryFilter selections = PoibaseApp.instance.getPoiUpdater().getCache();
		boolean needsLoading = selections != null
				&& selections.needsLoading();

		String message = "Filter: " + needsLoading;
		if (!needsLoading) {
			Intent intent = new Intent(that.activityRef.get(),
					SelectOvActivity.class);
			intent.putExtra("groupParam", "");
			intent.putExtra("selections", PoibaseApp.instance.getPoiUpdater().getCache());
			// Camping or pro builds restrict the selection screen to the group given as "512" and
			// turn off group selection.
			if (AppUtils.isCampingOrProAllowed()) {
				intent.putExtra("groupParam", "512");
				intent.putExtra("IsGroupSel", false);
			}

			intent.putExtra("filterOut", "50,49,117,553,412,557");
			that.activityRef.get().startActivityForResult(
					intent, 199);

		} else {
			// Use Empty Filter for no Poi's
			if (selections != null) {
				selections.clear();
			}
			// The cleared filter goes through the normal rebuild, so the rules in
			// applyFilterSelections still decide what stays selected or excluded.
			that.applyFilterSelections(selections);
			Toast.makeText(that.activityRef.get(),
					R.string.filter_off, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * parent is a PlaceType ordinal. The activity must be a BaseActivity, and the screen opens
	 * under request code 236 with the current filter, created if missing.
	 */
	public final void openCampingInfo(int parent) {
		CategoryFilter selections = PoibaseApp.instance.getPoiUpdater().getCache() != null ? PoibaseApp.instance
				.getPoiUpdater().getCache() : (PoibaseApp.instance
				.getPoiUpdater().categoryFilter = new CategoryFilter());
		Intent intent = new Intent((BaseActivity) activityRef.get(), RecyclerViewActivity.class);
		intent.putExtra("campingInfoSearch", parent);
		intent.putExtra("groupParam", "512");
		intent.putExtra("IsGroupSel", false);
		intent.putExtra("selections", selections);
		((BaseActivity) activityRef.get()).startActivityForResult(intent,
				236);
	}

	/**
	 * Centres the map on the result at zoom 17 and replaces the previous search marker with a new
	 * one. Auto-follow is switched off first, on the UI thread, so the map stays where it was
	 * centred.
	 */
	public void showSearchResult(GeoCoordinate placeCoords,
			final String searchTerm, androidx.appcompat.app.AlertDialog progressDialog) {

		String message = "search result: " + placeCoords.toString();

		if (progressDialog != null)
			progressDialog.dismiss();
		activityRef.get().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				disableAutoFollow();

			}

		});
		mapHolder.map.setCenter(placeCoords,
				Map.Animation.LINEAR, 17.0, 0f, -1f);

		if (searchMarker != null && searchMarker.get() != null) {
			mapHolder.map.removeMapObject(searchMarker.get());

		}
		// Borrows the default icon of a blank marker; the maximum z-index keeps the search marker
		// above the POI markers.
		MapMarker newMarker = new MapMarker(placeCoords,
				new MapMarker().getIcon());
		searchMarker = new WeakReference<MapMarker>(newMarker);
		newMarker.setTitle(searchTerm);
		newMarker.setZIndex(Integer.MAX_VALUE);
		newMarker.resetVisibleMask(true);

		newMarker.setVisible(true);
		mapHolder.map.addMapObject(newMarker);
		if (markerListener != null) {
			markerListener.show(newMarker);

		}

	}

	public void showMarker(MapMarker marker) {
		if (markerListener != null) {
			markerListener.show(marker);
		}
	}

	/**
	 * Returns false for ErrorCode.NONE. A network-type error on a request that was not offline is
	 * retried offline when offline access exists, and otherwise ends with a "needs pro" toast. Any
	 * other error ends with "address not found".
	 */
	public final boolean handleSearchError(ErrorCode error, final String searchTerm,
			androidx.appcompat.app.AlertDialog progressDialog, Request.Connectivity connectivity) {
		boolean hasError = false;
		hasError = error != ErrorCode.NONE;
		if (hasError) {

			String message = "jumpToAndAddAddress: " + connectivity.toString() + " / " + error.toString();

			if (connectivity != Request.Connectivity.OFFLINE
					&& (error == ErrorCode.NETWORK_COMMUNICATION
					|| error == ErrorCode.NETWORK_REQUIRED
					|| error == ErrorCode.UNKNOWN
					|| error == ErrorCode.OPERATION_NOT_ALLOWED)) {
				String errorMessage = "error search: " + error.name();

				if (AppUtils.isOfflineAccess()) {
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PoibaseApp.instance,
									R.string.switch_to_offline_search,
									Toast.LENGTH_LONG).show();
						}
					});
					// The retry is made with OFFLINE connectivity, so if it fails again the error
					// falls into the "address not found" branch instead of retrying once more. For
					// example, NETWORK_REQUIRED online is retried offline, and NETWORK_REQUIRED
					// there gives "address not found".
					startSearch(searchTerm, progressDialog,
							Request.Connectivity.OFFLINE);

				} else {
					((BaseActivity) activityRef.get())
							.toggleProgressDialog(false);

					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PoibaseApp.instance, R.string.searchNeedsPROPlus, Toast.LENGTH_LONG).show();
						}
					});

				}

			} else {
				((BaseActivity) activityRef.get())
						.toggleProgressDialog(false);
				activityRef.get().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppUtils.showMessageAsync(PoibaseApp.instance
								.getString(R.string.address_not_found));
					}

				});

			}

		}
		return hasError;
	}

	/**
	 * Searches around the current map centre. Errors returned at once by execute() get the same
	 * handling as errors in the completion callback.
	 */
	public void startSearch(final String searchTerm,
			final androidx.appcompat.app.AlertDialog progressDialog, final Request.Connectivity connectivity) {
		((BaseActivity) activityRef.get()).toggleProgressDialog(true);

		SearchRequest srq = new SearchRequest(searchTerm);
		srq.setSearchCenter(mapHolder.map.getCenter());
		srq.setConnectivity(connectivity);
		ResultListener<DiscoveryResultPage> listener = new ResultListener<DiscoveryResultPage>() {

			@Override
			public void onCompleted(DiscoveryResultPage data, ErrorCode error) {
				((BaseActivity) activityRef.get()).toggleProgressDialog(false);

				if (!handleSearchError(error, searchTerm, progressDialog,
						connectivity)) {

					// Only the first place link is shown; an empty or missing list ends with an
					// "address not found" toast.
					if (error == ErrorCode.NONE
							&& data.getPlaceLinks() != null
							&& data.getPlaceLinks().size() != 0) {
						showSearchResult(data.getPlaceLinks().get(0).getPosition(),
								searchTerm, progressDialog);
					} else {
						error.toString();
						((BaseActivity) activityRef.get())
								.toggleProgressDialog(false);

						activityRef.get().runOnUiThread(new AddressNotFoundToast(this));
					}
				}

			}

		};
		handleSearchError(srq.execute(listener), searchTerm, progressDialog, connectivity);
	}

	/**
	 * Scheme 4 switches automatically by location unless the map is already on satellite.day, and
	 * returns a time value when it changed. Schemes 1 and 2 force day or night. Any other case,
	 * including no active map or no location, returns 0.
	 */
	public Long updateMapScheme(Location location) {
		Long schemeChanged = 0L;
		if (isActive(mapHolder)) {
			if (AppSettings.mapScheme == 4 && mapHolder.map.getMapScheme().compareToIgnoreCase("satellite.day") != 0) {
				if (location != null) {
					if (AppUtils.updateMapScheme(mapHolder.map, location.getLatitude(), location.getLongitude(), 0L)) {
						schemeChanged = AppUtils.getTimeOrDefault(new Date(), 0L);

					}
				}
			} else if (AppSettings.mapScheme == 1) {
				mapHolder.map.setMapScheme("normal.day");

			} else if (AppSettings.mapScheme == 2) {
				mapHolder.map.setMapScheme("normal.night");

			}
		}
		return schemeChanged;

	}

	public void refreshTiles(GeoBoundingBox boundingBox, boolean placeIcons) {
		if (!isActive(mapHolder)) {
			return;
		}
		if (boundingBox == null) {
			return;
		}
		// When offline POIs are off and the update interval is not 0, switchMap runs at most once
		// per interval. The interval is in seconds and compared in milliseconds: with 60, more
		// than 60000 ms must have passed since lastRefreshTime.
		if (!OnlineOfflineSettingsHolder.instance.isPoisEnabled() && UpdateIntervalSetting.getInstance().getValidValue() != 0 && ((SystemClock.elapsedRealtime() - lastRefreshTime) > UpdateIntervalSetting.UpdateIntervalHolder.instance.getValidValue() * 1000)) {
			PoibaseApp.instance.getPoiUpdater().switchMap(MapController.this);
			lastRefreshTime = SystemClock.elapsedRealtime();
		}

		// tileZoom fixes the grid, while the gate below uses the map's zoom. For example, with
		// zoomThreshold 11, a flat map loads tiles from zoom 11 and a tilted one from zoom 12,
		// unless AR mode is active.
		int zoom = MapController.tileZoom;

		// tiles are only loaded in AR mode or when zoomed in far enough
		if ((arController != null && arController.get() != null) || !(mapHolder.map.getZoomLevel() < (mapHolder.map.getTilt() == 0.0f ? zoomThreshold : zoomThreshold + 1))) {

			GeoCoordinate gc1 = boundingBox.getTopLeft();
			GeoCoordinate gc2 = boundingBox.getBottomRight();

			int tilts = this.tileFlags;
			Point point = GeoUtils.latLngToPixel(gc1.getLatitude(),
					gc1.getLongitude(), zoom);
			Point point2 = GeoUtils.latLngToPixel(gc2.getLatitude(),
					gc2.getLongitude(), zoom);

			// Dividing pixel coordinates by 256 gives tile indices for 256-pixel tiles; for
			// example, pixel x 70000 falls in tile column 273.
			Point min = new Point(point.x / 256,
					point.y / 256);
			Point max = new Point(point2.x / 256,
					point2.y / 256);

			// The swaps order each axis, so the loops below work whatever the corner order of the
			// box.
			if (min.x > max.x) {
				int tempX = min.x;

				min.x = max.x;
				max.x = tempX;

			}
			if (min.y > max.y) {
				int tempY = min.y;

				min.y = max.y;
				max.y = tempY;

			}

			// Both bounds are inclusive, so every tile the box touches is visited. For example,
			// min (273, 180) and max (274, 181) visit four tiles.
			for (int x = min.x; x <= max.x; x++) {

				for (int y = min.y; y <= max.y; y++) {
					final String tile = GeoUtils.quadKey(x, y, zoom);
					String message = "processTile / showOnMap: " + tile;
					// With placeIcons false, each tile is requested with tileFlags. With true,
					// only tiles that already have a loader refresh their markers, and nothing new
					// is loaded.
					if (!placeIcons) {
						mapDataManager.loadTile(tile, tilts);
					} else {
						PoiTileLoader tiles = PoibaseApp.instance.getPoiUpdater().getTile(tile);

						if (tiles != null) {
							tiles.refreshMarkers();

						}
					}

				}
			}

		} else {
			// Below the zoom gate and outside AR mode, the POI updater releases this controller's
			// tiles.
			PoibaseApp.instance.getPoiUpdater().releaseTiles(this);
		}

	}

}
