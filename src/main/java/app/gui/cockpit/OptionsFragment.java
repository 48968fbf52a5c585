/*
 * Shows one section of the settings screen and lets the user change its values through dialogs.
 * onActivityCreated reads the ITEM extra of the host activity's intent, builds a fresh OptionItem
 * list for that section and sets a click listener; some sections pass clicks to separate listener
 * classes, others handle them inline with choice, slider or multi-choice dialogs that write into
 * AppSettings. Handlers whose change alters which rows appear call refresh or postRefresh, which
 * run onActivityCreated again on the UI thread. The fragment is also the listener of a shared
 * static MapDownloadTask, so offline map selection, package fetch, removal, install and progress
 * updates pass through its callbacks and redraw the header views. The static fields mapManager,
 * progressTimer and lastProgress are shared by every instance, so a download started under one
 * instance keeps reporting after the screen is rebuilt.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;
import app.poi.model.CategoryDao;
import app.poi.model.CategoryGroup;
import app.poi.model.FavoriteCache;
import app.poi.model.OfflinePois;
import app.poi.model.OfflinePois.DownloadMode;
import app.poi.model.OfflinePois.LoadType;
import app.poi.model.OfflinePois.TimestampMode;
import app.poi.model.PoiDbHelper;
import app.poi.model.UserData;
import app.settings.AppSettings;
import app.settings.AppSettings.SaveMode;
import app.settings.WarningManager;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.BestPetrolKmRange;
import app.settings.range.BestPetrolMinutesRange;
import app.settings.range.CentsPerKmSetting;
import app.settings.range.CostsPerTenMinutesSetting;
import app.settings.range.DetourSecMaxSetting;
import app.settings.range.FactorDistancePenaltySetting;
import app.settings.range.HighwayPoiRadius;
import app.settings.range.LevelDetailSetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.MaxForecastMetersSetting;
import app.settings.range.MaxPriceCalcSetting;
import app.settings.range.OnRouteDetourMaxSetting;
import app.settings.range.OnRoutePoiRadius;
import app.settings.range.PriceThresholdSetting;
import app.settings.range.ResultSetSize;
import app.settings.range.RouteRadius;
import app.settings.range.SpritPriceLabelSetting;
import app.settings.range.SpritSortSetting;
import app.settings.range.ToleratedDiffToCostSetting;
import app.settings.zone.EnvironmentZoneSetting;
import poi.filter.CategoryFilter;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;
import de.calrenix.poibase.gui.SelectOfflineActivity;
import de.calrenix.poibase.gui.SelectOvActivity;
import de.calrenix.poibase.gui.TourDiesel;
import de.calrenix.poibase.gui.TourStartAgent;
import de.calrenix.poibase.services.ActivityRecognitionIntentService;
import de.calrenix.poibase.services.PoiwarnerService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Inherits the list-fragment methods used here (getListAdapter, setListAdapter, getListView) and
 * the nested OptionItem and SettingsAdapter types from OptionsAdapter. Implementing
 * MapLoaderListener lets the shared MapDownloadTask call back into whichever instance last set
 * itself as its callback.
 */
public class OptionsFragment extends OptionsAdapter implements MapDownloadTask.MapLoaderListener {

	/**
	 * Shared download task for offline map packages. It is created on the first successful engine
	 * init while still null; on later inits the same task is reattached to the current MapLoader
	 * and its callback is pointed at the newest fragment, so progress from a running download
	 * reaches the screen now visible.
	 */
	public static MapDownloadTask mapManager = null;
	/**
	 * Countdown that each progress value up to 100 replaces with a fresh one; every package
	 * callback cancels it. Static, so a new instance can cancel a timer started by an earlier one.
	 */
	public static CountDownTimer progressTimer = null;

	/**
	 * Read in onStop for the route options section (ITEM 13): while false and a route exists,
	 * leaving the screen asks whether to recalculate. onActivityCreated sets it back to false on
	 * every rebuild.
	 */
	public boolean routeRecalcDone = false;
	public boolean loadingFlag = false;
	/**
	 * Category selection from the offline POI selection screen, set in handleOfflinePoisIntent and
	 * then read by the worker thread that compares it with the stored filter.
	 */
	public CategoryFilter poiFilter;
	/**
	 * Map package ids picked on the offline map selection screen. While non-null, the loader
	 * callbacks run a chain: fetched list, then removal, then install. showMapError sets it to
	 * null on any failing result code, which stops the chain at the next step.
	 */
	public HashSet<Integer> selectedIds = null;
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
			
		super.onActivityCreated(savedInstanceState);
		
		// Every rebuild re-arms the recalculation question that onStop asks for the route options
		// section.
		routeRecalcDone = false;
		
		
		// Map engine setup runs on its own thread, which first calls awaitMapInit with 16000 (4000
		// * 4) and only then initialises the engine; the UI thread is not held while this happens.
		// Without isSyncAllowed no engine init happens and mapManager keeps whatever value it had.
		if (AccessRules.isSyncAllowed()) {
			new Thread(new Runnable() {
				public void run() {
					PoibaseApp.instance.awaitMapInit(4000 * 4);
					MapEngine.getInstance().init(PoibaseApp.buildEngineContext(getActivity()),
							new OnEngineInitListener() {

								@Override
								public void onEngineInitializationCompleted(Error error) {
									// On success the shared task is created if absent; otherwise
									// it is bound to the current MapLoader instance, registered as
									// its listener and given this fragment as callback. Any init
									// error closes the host activity, but only while the fragment
									// is still attached.
									if (error == Error.NONE) {
										
										if (mapManager == null)
											mapManager = new MapDownloadTask(OptionsFragment.this);
										else {
											mapManager.loader = MapLoader.getInstance();
											mapManager.loader.addListener(mapManager);
											mapManager.callback = OptionsFragment.this;
										}
									} else {
										if (getActivity() != null)
											getActivity().finish();
									}
								}
							});
				}
			}).start();
			// Setting lastProgress to -1 makes the next onProgress call redraw the header even if
			// it carries the same value as the last one shown.
			lastProgress = -1;
		}

		// Request codes 201 and 202 mark a return from the offline POI selection and the offline
		// map selection. With applyChanges set, the returned selection is applied; in both cases
		// ITEM is set to 3 so the list below shows the offline data section.
		Intent i = getActivity().getIntent();
		if (i != null && i.getIntExtra("requestCode", 0) == 201) {
			boolean applyChanges = i.getBooleanExtra("applyChanges", false);
			if (applyChanges) {
				handleOfflinePoisIntent(i);
			}
			// ITEM is written back into the activity intent so later rebuilds through refresh land
			// on the offline section too. The requestCode extra stays set until refresh is called
			// with a null bundle, which overwrites it with 0.
			i.putExtra("ITEM", 3);
			getActivity().setIntent(i);
		} else if (i != null && i.getIntExtra("requestCode", 0) == 202) {
			boolean applyChanges = i.getBooleanExtra("applyChanges", false);
			if (applyChanges) {
				handleOfflineIntent(i);
			}
			i.putExtra("ITEM", 3);
			getActivity().setIntent(i);
		}
		
		// The adapter is built over this list before any branch adds rows to it, so the
		// notifyDataSetChanged call at the end of the method is what publishes the rows the chosen
		// branch added.
		List<OptionItem> listItems = new ArrayList<OptionsAdapter.OptionItem>();


		OptionsAdapter.SettingsAdapter adapter = null;

		// An adapter left from an earlier build is emptied, invalidated and detached before the
		// new one is set, so rows of the previous section never mix with the rows built now.
		ArrayAdapter tmpAdapter = (ArrayAdapter) getListAdapter();
		if (tmpAdapter == null) {
			adapter = new OptionsAdapter.SettingsAdapter(getActivity(), listItems);
		
		} else {
			tmpAdapter.clear();
			tmpAdapter.notifyDataSetInvalidated();			
			setListAdapter((ListAdapter) null);
		
			adapter = new OptionsAdapter.SettingsAdapter(getActivity(), listItems);
		}

		setListAdapter(adapter);

		// The intent is read again after the block above, which may have set ITEM to 3 for a
		// return from a selection screen.
		Intent intent = getActivity().getIntent();
		int selectedItem = -1;
		if (intent != null) {
			selectedItem = intent.getIntExtra("ITEM", -1);
		}

		String itemSelected = "ID selected: " + selectedItem;
		// The icon, title and detail views belong to the activity layout, not to the list. Each
		// branch sets them for its section, and onProgress later rewrites detail and icon while a
		// map download runs.
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.icon);
		TextView title = (TextView) getActivity().findViewById(R.id.title);
		TextView detail = (TextView) getActivity().findViewById(R.id.detail);
		title.setTextColor(getResources().getColor(R.color.poibase_green));
		title.setTypeface(null, Typeface.BOLD);
		detail.setTextColor(getResources().getColor(R.color.divider));

		// Bluetooth section. Row 601 always shows; the delay rows 602 and 603 appear only for
		// bluetoothMode 0 or 2, and the volume row 604 for every mode except 1. So mode 1 shows
		// one row, mode 3 shows two, and modes 0 and 2 show four.
		if (selectedItem == 6) {
			imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_settings_bluetooth));
			title.setText(R.string.str_optionsfragment_bluetooth);
			detail.setText(R.string.str_optionsfragment_bluetooth_mainsummary);

			listItems.add(new OptionItem(601, null,
					getString(R.string.str_optionsfragment_bluetooth_mode),
					getString(R.string.str_optionsfragment_bluetoothsummary)));

			int bluetoothMode = AppSettings.bluetoothMode;
			if (bluetoothMode == 0 || bluetoothMode == 2) {
				listItems.add(new OptionItem(602, null,
						getString(R.string.str_optionsfragment_bluetooth_delay),
						getString(R.string.str_optionsfragment_bluetoothdelay_summary)));

				listItems.add(new OptionItem(603, null,
						getString(R.string.str_optionsfragment_bluetooth_delay_end),
						getString(R.string.str_optionsfragment_bluetoothdelay_end_summary)));
			}

			if (AppSettings.bluetoothMode != 1) {
				listItems.add(new OptionItem(604, null,
						getString(R.string.str_optionsfragment_volume_maximize),
						getString(R.string.str_optionsfragment_volume_maximize_summary)));
			}

			getListView().setOnItemClickListener(new OptionsItemClickListener2(this, savedInstanceState));
		} else if (selectedItem == 14) {
			// Fuel price section: six rows always, and the calculation row 1401 plus the price
			// label row 1402 only while isNotOptedOut returns true.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_petrolprices));
			title.setText(R.string.setting_sprit_prices);
			detail.setText(R.string.setting_sprit_prices_summary);

			listItems.add(new OptionItem(1421, null,
					SpritSortSetting.getInstance().getTitle(),
					SpritSortSetting.getInstance().getSummary()
					));

			listItems.add(new OptionItem(1418, null,
					PoibaseApp.getInstance().getString(R.string.petrolUpdateInterval),
					PoibaseApp.getInstance().getString(R.string.petrolUpdateIntervalDescr)));

			listItems.add(new OptionItem(1419, null,
					PoibaseApp.getInstance().getString(R.string.costDetour),
					PoibaseApp.getInstance().getString(R.string.costDetourDescr)));
			
			// This row passes the MaxPriceCalcSetting object instead of a numeric id, using the
			// other OptionItem constructor that the range-setting rows below also use.
			listItems.add(new OptionItem(MaxPriceCalcSetting.getInstance(), null,
					MaxPriceCalcSetting.getInstance().getTitle(),
					MaxPriceCalcSetting.getInstance().getSummary()));

			listItems.add(new OptionItem(1417, null,
					(PoibaseApp.getInstance().getString(R.string.petrolPresettingWithRoute)),
					(PoibaseApp.getInstance().getString(R.string.petrolPresettingWithRouteDescr))));

			listItems.add(new OptionItem(1420, null,
					(PoibaseApp.getInstance().getString(R.string.petrolPresettingWithoutRoute)),
					(PoibaseApp.getInstance().getString(R.string.petrolPresettingWithoutRouteDescr))));

			if (AccessRules.isNotOptedOut()) {
				listItems.add(new OptionItem(1401, null,
						getString(R.string.setting_sprit_prices_calculation),
						getString(R.string.setting_sprit_prices_calculation_descr)));
	
				listItems.add(new OptionItem(1402, null,
						SpritPriceLabelSetting.getInstance().getTitle(),
						SpritPriceLabelSetting.getInstance().getSummary()));
			}
	
			getListView().setOnItemClickListener(new PriceItemClickListener(this, savedInstanceState));

			// Long-pressing the title opens the hidden section 1403 in a new
			// OptionsDetailsActivity, but only for a logged-in user who is not a guest and whose
			// email equals one of two fixed addresses. Other users get no long-press handler at
			// all.
			UserData user = AppSettings.loadLogin();	
			boolean runsAsBest = (user != null && !user.isGuest()
					&& (user.getEmail().equals("info@company-one.example") 
							|| user.getEmail().equals("info@company-two.example")));
			if (runsAsBest) {
				title.setOnLongClickListener(new View.OnLongClickListener() {
					/**
					 * on long tap show secret menu
					 */
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent((BaseActivity)getActivity(), OptionsDetailsActivity.class);
						intent.putExtra("ITEM", 1403);
						startActivity(intent);
						return true;
					}
				});
			}
		} else if (selectedItem == 1403) {
			// The account check is repeated here. For any other user this branch adds no rows and
			// sets no header text, so the list stays empty.
			UserData user = AppSettings.loadLogin();	
			boolean runsAsBest = (user != null && !user.isGuest()
					&& (user.getEmail().equals("info@company-one.example") 
							|| user.getEmail().equals("info@company-two.example")));
			if (runsAsBest) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_petrolprices));
				title.setText(R.string.str_optionsfragment_hidden_menu);
				detail.setText(R.string.str_optionsfragment_hidden_summary);
	
				// Rows 1413 to 1416 have fixed German texts instead of string resources and are
				// handed to ItemClickListener like the rows below.
				listItems.add(new OptionItem(1413, null,
						"Zeige Tiles auf Karte",
						"1. Phase: Ergebnisse für Tiles für den ersten Filter werden auf Karte gezeichnet."));

				listItems.add(new OptionItem(1414, null,
						"POIs im Umkreis auf Route markieren",
						"1. Phase: Ergebnisse für die (reine) POI-Umkreis-Suche entlang der Route werden markiert durch einen kleinen Kreis."));

				listItems.add(new OptionItem(1415, null,
						"Server-Ergebnis markieren",
						"2. Phase: Server-Auswahl anhand aktueller Preise (günstigste-grün/günstigte on-route-blau/optimale-schwarz) " +
								"werden markiert durch einen mittleren Kreis, optimale Ergebnisse mit einem Quadrat."));

				listItems.add(new OptionItem(1416, null,
						"Routenberechnungsergebnisse markieren",
						"3. Phase: Finale Auswahl anhand aktueller Preise und Routenberechnung (günstigste-grün/günstigte on-route-blau/optimale-schwarz) " +
								"werden markiert durch den größten Kreis, optimale Ergebnisse mit dem größten Quadrat."));
				
				// Each range-setting row appends the current and the default value to its summary
				// in brackets; for example a valid value of 5 and a default of 3 give the summary
				// followed by " [5 | 3]".
				listItems.add(new OptionItem(LevelDetailSetting.getInstance(), null,
						LevelDetailSetting.getInstance().getTitle(),
						LevelDetailSetting.getInstance().getSummary() +
								" [" + LevelDetailSetting.getInstance().getValidValue() + " | " 
										+ LevelDetailSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(MaxForecastMetersSetting.getInstance(), null,
						MaxForecastMetersSetting.getInstance().getTitle(),
						MaxForecastMetersSetting.getInstance().getSummary() +
								" [" + MaxForecastMetersSetting.getInstance().getValidValue() + " | " 
										+ MaxForecastMetersSetting.getInstance().getDefaultValue() + "]"));
				
				// Row 1404 combines two settings in one summary, RouteRadius and
				// DetourSecMaxSetting, each shown in the same [valid | default] form.
				listItems.add(new OptionItem(1404, null,
						"Suchradius und maximaler Umweg",
						"Phase 1/3: Definiert den Such-Radius Luftlinie sowie den maximalen Umweg von der Strecke nach links/rechts jeweils " +
								"(zuerst Erstellung Tile-Sammlung für Filter, dann einzelne POI-Prüfung). "
								+ "ACHTUNG: maximaler Umweg wird erst nach Routenberechnung geprüft, Ergebnis ggf. verworfen und neu berechnet! "
								+ "Radius: [" + RouteRadius.getInstance().getValidValue()
										+ " | " + RouteRadius.getInstance().getDefaultValue() + "]"
								+ " / max. Umweg: [" + DetourSecMaxSetting.getInstance().getValidValue()
								+ " | " + DetourSecMaxSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(HighwayPoiRadius.getInstance(), null,
						HighwayPoiRadius.getInstance().getTitle(),
						HighwayPoiRadius.getInstance().getSummary() +
								" [" + HighwayPoiRadius.getInstance().getValidValue() + " | " 
										+ HighwayPoiRadius.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(OnRoutePoiRadius.getInstance(), null,
						OnRoutePoiRadius.getInstance().getTitle(),
						OnRoutePoiRadius.getInstance().getSummary() +
								" [" + OnRoutePoiRadius.getInstance().getValidValue() + " | " 
										+ OnRoutePoiRadius.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(ResultSetSize.getInstance(), null,
						ResultSetSize.getInstance().getTitle(),
						ResultSetSize.getInstance().getSummary() +
								" [" + ResultSetSize.getInstance().getValidValue() + " | " 
										+ ResultSetSize.getInstance().getDefaultValue() + "]"));

				// Row 1407 combines three settings in its summary: LitresToFillRouteSetting,
				// CentsPerKmSetting and FactorDistancePenaltySetting, each as [valid | default].
				listItems.add(new OptionItem(1407, null,
						"Parameter Berechnung Optimum",
						"Phase 2: Parameter zur Berechnung der optimalen Tankstelle in Relation zur Tankmenge, Luftlinie Umweg und Gesamtkosten " +
								"Liter: [" + LitresToFillRouteSetting.getInstance().getValidValue()
										+ " | " + LitresToFillRouteSetting.getInstance().getDefaultValue() + "]"
								+ " / Cents: [" + CentsPerKmSetting.getInstance().getValidValue()
										+ " | " + CentsPerKmSetting.getInstance().getDefaultValue() + "]"
								+ " / Faktor Luftlinie: [" + FactorDistancePenaltySetting.getInstance().getValidValue()
										+ " | " + FactorDistancePenaltySetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(ToleratedDiffToCostSetting.getInstance(), null,
						ToleratedDiffToCostSetting.getInstance().getTitle(),
						ToleratedDiffToCostSetting.getInstance().getSummary() +
								" [" + ToleratedDiffToCostSetting.getInstance().getValidValue() + " | " 
										+ ToleratedDiffToCostSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(OnRouteDetourMaxSetting.getInstance(), null,
						OnRouteDetourMaxSetting.getInstance().getTitle(),
						OnRouteDetourMaxSetting.getInstance().getSummary() +
								" [" + OnRouteDetourMaxSetting.getInstance().getValidValue() + " | " 
										+ OnRouteDetourMaxSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(CostsPerTenMinutesSetting.getInstance(), null,
						CostsPerTenMinutesSetting.getInstance().getTitle(),
						CostsPerTenMinutesSetting.getInstance().getSummary() +
								" [" + CostsPerTenMinutesSetting.getInstance().getValidValue() + " | " 
										+ CostsPerTenMinutesSetting.getInstance().getDefaultValue() + "]"));

				// MaxPriceCalcSetting also appears in the fuel price section; here it carries the
				// bracketed values as well.
				listItems.add(new OptionItem(MaxPriceCalcSetting.getInstance(), null,
						MaxPriceCalcSetting.getInstance().getTitle(),
						MaxPriceCalcSetting.getInstance().getSummary() +
								" [" + MaxPriceCalcSetting.getInstance().getValidValue() + " | "
										+ MaxPriceCalcSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(PriceThresholdSetting.getInstance(), null,
						PriceThresholdSetting.getInstance().getTitle(),
						PriceThresholdSetting.getInstance().getSummary() +
								" [" + PriceThresholdSetting.getInstance().getValidValue() + " | "
										+ PriceThresholdSetting.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(BestPetrolMinutesRange.getInstance(), null,
						BestPetrolMinutesRange.getInstance().getTitle(),
						BestPetrolMinutesRange.getInstance().getSummary() +
								" [" + BestPetrolMinutesRange.getInstance().getValidValue() + " | " 
										+ BestPetrolMinutesRange.getInstance().getDefaultValue() + "]"));

				listItems.add(new OptionItem(BestPetrolKmRange.getInstance(), null,
						BestPetrolKmRange.getInstance().getTitle(),
						BestPetrolKmRange.getInstance().getSummary() +
								" [" + BestPetrolKmRange.getInstance().getValidValue() + " | " 
										+ BestPetrolKmRange.getInstance().getDefaultValue() + "]"));
	
				getListView().setOnItemClickListener(new ItemClickListener(this, savedInstanceState));
			}
		} else if (selectedItem == 9) {
			// Display section. The language row 914 and the unit row 915 are left out when
			// isVersionCodeEight is true, and the row 906 appears only when isRestricted is true.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_daynight));
			title.setText(R.string.str_optionsfragment_display);
			detail.setText(R.string.str_optionsfragment_display_summary);

			if (!AppUtils.isVersionCodeEight()) {
				listItems.add(new OptionItem(914, getResources().getDrawable(R.drawable.ic_more_web),
						getString(R.string.str_optionsfragment_language),
						getString(R.string.str_optionsfragment_language_summary)));

				listItems.add(new OptionItem(915, getResources().getDrawable(R.drawable.ic_settings_currentness),
						getString(R.string.kmh_or_mph),
						getString(R.string.kmh_or_mph_descr)));
			}

			listItems.add(new OptionItem(905, getResources().getDrawable(R.drawable.ic_settings_spoken_warning),
					getString(R.string.str_optionsfragment_gpsstatus),
					getString(R.string.str_optionsfragment_gpsstatus_summary)));

			listItems.add(new OptionItem(901, getResources().getDrawable(R.drawable.ic_settings_daynight),
					getString(R.string.str_optionsfragment_mapscheme),
					getString(R.string.str_optionsfragment_mapschemesummary)));

			listItems.add(new OptionItem(902, getResources().getDrawable(R.drawable.ic_settings_androidstatus),
					getString(R.string.str_optionsfragment_statusbar),
					getString(R.string.str_optionsfragment_statusbaronoff)));

			listItems.add(new OptionItem(913, getResources().getDrawable(R.drawable.ic_settings_routenoptionen),
					getString(R.string.searchresult_autozoom),
					getString(R.string.searchresult_autozoom_description)));
			
			listItems.add(new OptionItem(910, getResources().getDrawable(R.drawable.ic_settings_export),
					getString(R.string.export_favorites),
					getString(R.string.export_favorites_description)));
			listItems.add(new OptionItem(911, getResources().getDrawable(R.drawable.ic_settings_import),
					getString(R.string.import_favorites),
					getString(R.string.import_favorites_description)));
			
			listItems.add(new OptionItem(903, getResources().getDrawable(R.drawable.ic_settings_battery),
					getString(R.string.str_optionsfragment_savebattery),
					getString(R.string.str_optionsfragment_savebattery_summary)));

			listItems.add(new OptionItem(909, getResources().getDrawable(R.drawable.ic_settings_battery),
					getString(R.string.str_optionsfragment_alwayson),
					getString(R.string.str_optionsfragment_alwayson_summary)));

			listItems.add(new OptionItem(912, getResources().getDrawable(R.drawable.ic_marker),
					getString(R.string.cockpit_automatic),
					getString(R.string.cockpit_auto_follow_position)));

			if (AccessRules.isRestricted()) {
				listItems.add(new OptionItem(906, getResources().getDrawable(R.drawable.ic_speedcam),
						getString(R.string.str_optionsfragment_speedcammode),
						getString(R.string.str_optionsfragment_speedcammode_summary)));
			}

			// Clicks in the display section are handled inline; the clicked row is looked up by
			// position in the current adapter and dispatched on its id, so ids with no branch do
			// nothing.
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;

					// Stored map schemes 1, 2 and 4 correspond to dialog rows 0, 1 and 2; any
					// other stored value preselects row 0. OK maps back, e.g. row 1 saves scheme
					// 2.
					if (selectedItem == 901) {
						int selected = 0;
						if (AppSettings.mapScheme == 1) {
							selected = 0;
						} else if (AppSettings.mapScheme == 2) {
							selected = 1;
						} else if (AppSettings.mapScheme == 4) {
							selected = 2;
						}

						// AtomicInteger serves as a mutable holder the anonymous listeners can
						// capture. The choice is only saved when OK is pressed, so cancelling
						// keeps the previous scheme.
						final AtomicInteger selection = new AtomicInteger(selected);
						
						AlertDialog.Builder builder = new StyledAlertBuilder(getActivity());
						builder.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_mapschemetitle))
								.setSingleChoiceItems(
										new CharSequence[] { PoibaseApp.instance.getString(R.string.str_optionsfragment_daymodus),
												PoibaseApp.instance.getString(R.string.str_optionsfragment_nightmodus),
												PoibaseApp.instance.getString(R.string.str_optionsfragment_mapschemeauto)}, selected,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												selection.set(which);
											}
										})
								.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										int selectedNightMode = 0;
										if (selection.get() == 0) {
											selectedNightMode = 1;
										} else if (selection.get() == 1) {
											selectedNightMode = 2;
										} else if (selection.get() == 2) {
											selectedNightMode = 4;
										}
										
										AppSettings.saveMapScheme(getActivity(), selectedNightMode);
									}
								}).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										});
						builder.show();
					} else if (selectedItem == 902) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_statusbar),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_show),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_hide),
								0, AppSettings.showStatusBar, new AppUtils.IndexCallback() {
									@Override
									public void onIndexSelected(int index) {
										// After any choice the activity is finished and started
										// again with its own intent, so the screen is rebuilt on
										// the same section.
										Activity activity = getActivity();
										activity.finish();
										activity.startActivity(activity.getIntent()); 
									}
								});
					
					} else if (selectedItem == 903) {
						int selected = 1;

						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_animatemap),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_animatemap_on),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_animatemap_off),
								selected, AppSettings.skipSmallAnimations, null);
					} else if (selectedItem == 904) {
						int selected = 1;

						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_showinfochanges),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_showinfochanges_on),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_showinfochanges_off),
								selected, AppSettings.infoChangesOff, null);
					} else if (selectedItem == 905) {
						int selected = 0;

						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_gpsstatus),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_gpsstatus_on),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_gpsstatus_off),
								selected, AppSettings.gpsStatusNotice, null);
					} else if (selectedItem == 909) {
						int selected = 1;

						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_alwayson),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_alwayson_never),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_alwayson_onlybattery),
								selected, AppSettings.screenOnWhileCharging, null);
					} else if (selectedItem == 906) {
						// The current mode comes from two flags: primaryFlag1073741824 gives 1,
						// otherwise secondaryFlag16777216 gives 2, otherwise 0.
						int selected = 0;
						if (AppSettings.primaryFlag1073741824.get()) {
							selected = 1;
						} else if (AppSettings.secondaryFlag16777216.get()) {
							selected = 2;
						} else {
							selected = 0;
						}

						final int selectedBeforeShow = selected;
						final AtomicInteger selection = new AtomicInteger(selected);
						
						StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
						builder.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode));
						// With isOfflineAllowed the dialog offers three modes; otherwise only the
						// first two.
						if (AccessRules.isOfflineAllowed()) {
							builder.setSingleChoiceItems(new CharSequence[] {
										PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode_modeall_withcamp),
										PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode_modespeedcams),
										PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode_modecamping) },
									selected, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													selection.set(which);
												}
									});
						} else {
							builder.setSingleChoiceItems(new CharSequence[] {
										PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode_modeall),
										PoibaseApp.instance.getString(R.string.str_optionsfragment_speedcammode_modespeedcams) },
									selected, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											selection.set(which);
										}
									});
						}
						builder.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										// Nothing is written unless the choice differs from the
										// mode at dialog open. Each mode writes all three flags
										// and the online/offline value; e.g. mode 2 sets
										// primaryFlag1073741824 false, secondaryFlag16777216 true,
										// primaryFlag16384 false and value 2.
										if (selectedBeforeShow != selection.get()) {											
											if (selection.get() == 0) {
												AppSettings.primaryFlag1073741824.set(false, SaveMode.SET_AND_SAVE);
												AppSettings.secondaryFlag16777216.set(false, SaveMode.SET_AND_SAVE);
												AppSettings.primaryFlag16384.set(true, SaveMode.SET_AND_SAVE);
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value = 0;
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.save();

											} else if (selection.get() == 1) {												
												AppSettings.primaryFlag1073741824.set(true, SaveMode.SET_AND_SAVE);
												AppSettings.secondaryFlag16777216.set(false, SaveMode.SET_AND_SAVE);
												AppSettings.primaryFlag16384.set(true, SaveMode.SET_AND_SAVE);
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value = 0;
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.save();

											} else if (selection.get() == 2) {
												AppSettings.primaryFlag1073741824.set(false, SaveMode.SET_AND_SAVE);
												AppSettings.secondaryFlag16777216.set(true, SaveMode.SET_AND_SAVE);
												AppSettings.primaryFlag16384.set(false, SaveMode.SET_AND_SAVE);
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.value = 2;
												OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.save();
											}
											
											// After sleepQuietly(1000) and runFinalization,
											// ProcessPhoenix restarts the app process, so every
											// component starts again with the new mode rather than
											// only this screen.
											AppUtils.sleepQuietly(1000); 
											System.runFinalization(); 											
											ProcessPhoenix.triggerRebirth(getActivity());
											
										}
									}
								}).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// User cancelled the dialog
											}
										});
						builder.show();
										
					} else if (selectedItem == 910) {
						// Export runs only when requestPermissionIfNeeded returns true; otherwise
						// this tap does nothing further. The export database is a file with a
						// fixed name in the public Downloads folder.
						if (AppUtils.requestPermissionIfNeeded(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE",
								PoibaseApp.instance.getString(R.string.externalStorageExport))) {

							// The Downloads folder is created if needed before PoiDbHelper opens a
							// database file inside it.
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
							final PoiDbHelper expDbHelper = new PoiDbHelper(PoibaseApp.instance, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/PoiBaseDB_export");
							
							// The favorites table of the export file is emptied first, so a
							// repeated export replaces the earlier content instead of adding to
							// it.
							expDbHelper.getWritableDatabase().execSQL("DELETE FROM favorites");

							int totalExported = 0;
							// Each favorite id from getFavoriteIds(0) is written as one row with
							// fav_id 0; the count of inserted rows goes into the message.
							ArrayList<Integer> favoriteIds = FavoriteCache.getFavoriteIds(0);
							for (int i = 0; i < favoriteIds.size(); i++) {								
								expDbHelper.getWritableDatabase().execSQL("INSERT INTO favorites(fav_id,poi_id) VALUES " +
										"("+ 0 + ", " + favoriteIds.get(i) + ")");
								totalExported++;
							}

							// The export database is closed before the message is shown, which
							// includes the file path.
							expDbHelper.close();
							AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.export_success_exported)
									+ " " + totalExported
									+ " " + PoibaseApp.instance.getString(R.string.export_success_exported_favorites)
									+ " " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/PoiBaseDB_export "
									+ PoibaseApp.instance.getString(R.string.export_success_exported_favorites_exported));
						}					
					} else if (selectedItem == 911) {
						// Import uses the same permission gate and the same fixed file; without
						// the file, only a message naming the expected path is shown.
						if (AppUtils.requestPermissionIfNeeded(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE",
								PoibaseApp.instance.getString(R.string.externalStorageExport))) {
							if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PoiBaseDB_export").isFile()) {
								PoiDbHelper helper = new PoiDbHelper(PoibaseApp.instance, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/PoiBaseDB_export");
								SQLiteDatabase importDb = helper.readableDatabase();
								Cursor cursor = null;
								int totalImported = 0;
								try {
									// Every row of the export file is inserted into the app's own
									// favorites table and counted; existing favorites are kept
									// alongside. The cursor is closed in the finally block even
									// when an insert throws.
									cursor = importDb.rawQuery("select fav_id, poi_id from favorites", null);
									if (cursor != null) {
										boolean result = cursor.moveToFirst();
										while (result) {
											PoibaseApp.instance.getPoiDatabase().execSQL("INSERT INTO favorites(fav_id,poi_id) VALUES " +
													"("+ cursor.getInt(0) + ", " + cursor.getInt(1) + ")");
											result = cursor.moveToNext();
											totalImported++;
										}
									}
								} finally {
									if (cursor != null) {
										cursor.close();
									}
								} 
								
								helper.close();
								// Setting the cached id list to null after the import means
								// FavoriteCache no longer holds the list that was cached before
								// it.
								FavoriteCache.favoriteIds = null;
								
								AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.import_successful) 
										+ " " + totalImported
										+ " " + PoibaseApp.instance.getString(R.string.import_successful_imported));

							} else {
								AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.no_export_found) 
										+ ": " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/PoiBaseDB_export");
							}
						}
					} else if (selectedItem == 912) {
						int selected = 1;

						AppUtils.showSingleChoiceDialogNoView(getActivity(), 
								getString(R.string.follow_position),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnoff),								
								selected, AppSettings.followPosition, null);

					} else if (selectedItem == 913) {
						int selected = 1;

						AppUtils.showSingleChoiceDialogNoView(getActivity(), 
								getString(R.string.search_auto_zoom),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnoff),								
								selected, AppSettings.searchAutoZoomOff, null);

					} else if (selectedItem == 914) {						
						// The flag value is captured before the dialog, so the callback can
						// compare it with the new one. A change asks for confirmation; declining
						// writes the captured value back.
						final boolean previousValue = AppSettings.secondaryFlag134217728.get();
						AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.select_language),
								PoibaseApp.instance.getString(R.string.select_language_german),
								PoibaseApp.instance.getString(R.string.select_language_english),
								1, AppSettings.secondaryFlag134217728, new AppUtils.IndexCallback() {										
									@Override
									public void onIndexSelected(int index) {
										// do not do this if value is unchanged..
										if (previousValue != AppSettings.secondaryFlag134217728.get()) {
											ConfirmDialog dlg = new ConfirmDialog(getActivity(),
													getString(R.string.change_language_needs_redownload),
													ConfirmDialog.DialogButtons.twoButtons);
											dlg.listener = new ConfirmDialog.ConfirmListener() {
												
												@Override
												public void onPositive(Boolean value) {
													// On confirmation a worker thread runs, in this
													// order: set secondaryFlag268435456, set
													// categoriesTimestamp to the given constant, sync
													// categories, clear all offline POIs, then restart
													// the process.
													new Thread(new Runnable() {
														public void run() {
															AppSettings.secondaryFlag268435456.set(true, SaveMode.SET_AND_SAVE);
															AppSettings.categoriesTimestamp = 345824513L;

															CategoryDao catDao = new CategoryDao();
															catDao.syncCategories(getActivity());
															
															OfflinePois.clearAll(getActivity());
	
															System.runFinalization(); 											
															ProcessPhoenix.triggerRebirth(getActivity());
														}
													}).start();

												}
												
												@Override
												public void onNegative(Boolean value) {
													// restore previous value!
													AppSettings.secondaryFlag134217728.set(previousValue, SaveMode.SET_AND_SAVE);
												}
											};
									
											dlg.show();
										}
									}
								});			

					} else if (selectedItem == 915) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.kmh_or_mph),
								getString(R.string.kmh_and_km),
								getString(R.string.mph_and_miles),
								1, AppSettings.useMiles, null);			
					}
				}
			});
			
			// Long-pressing the display section title opens the hidden section 907; unlike the
			// 1403 menu there is no account check.
			title.setOnLongClickListener(new View.OnLongClickListener() {
				/**
				 * on long tap show secret menu
				 */
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent((BaseActivity)getActivity(), OptionsDetailsActivity.class);
					intent.putExtra("ITEM", 907);
					startActivity(intent);
					return true;
				}
			});
		} else if (selectedItem == 907) {
			// Hidden section with the single row 908, which toggles primaryFlag16.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_daynight));
			title.setText(R.string.str_optionsfragment_hidden_menu);
			detail.setText(R.string.str_optionsfragment_hidden_summary);

			listItems.add(new OptionItem(908, null, 
					getString(R.string.str_optionsfragment_permissions),
					getString(R.string.str_optionsfragment_permissions_summary)));

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;

					if (selectedItem == 908) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_permissions),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnoff),
								1, AppSettings.primaryFlag16, null);
					}
				}

			});

		} else if (selectedItem == 2) {
			// Speed limit section. Only row 201 shows while showSpeedSign is off; when it is on,
			// six more rows follow.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_speedexceed));
			title.setText(R.string.str_optionsfragment_maxspeed);
			detail.setText(R.string.str_optionsfragment_maxspeed_summary);

			listItems.add(new OptionItem(201, null,
					getString(R.string.str_optionsfragment_show_maxspeed),
					getString(R.string.str_optionsfragment_show_maxspeed_summary)));
			
			if (AppSettings.showSpeedSign.get()) {
				listItems.add(new OptionItem(205, null,
						getString(R.string.str_optionsfragment_maxspeed_acoustic),
						getString(R.string.str_optionsfragment_maxspeed_acoustic_summary)));

				listItems.add(new OptionItem(202, null,
						getString(R.string.str_optionsfragment_maxspeed_city_tol),
						getString(R.string.str_optionsfragment_maxspeed_city_tol_summary)));
				listItems.add(new OptionItem(203, null,
						getString(R.string.str_optionsfragment_maxspeed_land_tol),
						getString(R.string.str_optionsfragment_maxspeed_land_tol_summary)));
				listItems.add(new OptionItem(207, null,
						getString(R.string.str_optionsfragment_maxspeed_short_audio),
						getString(R.string.str_optionsfragment_maxspeed_short_audio_summary)));
				listItems.add(new OptionItem(204, null,
						getString(R.string.str_optionsfragment_maxspeed_announce),
						getString(R.string.str_optionsfragment_maxspeed_announce_summary)));
				listItems.add(new OptionItem(206, null,
						getString(R.string.str_optionsfragment_maxspeed_precision),
						getString(R.string.str_optionsfragment_maxspeed_precision_summary)));
			}

			getListView().setOnItemClickListener(new SpeedOptionsItemClickListener(this, savedInstanceState));
		} else if (selectedItem == 204) {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_speedexceed));
			title.setText(R.string.str_optionsfragment_maxspeed_announce);
			detail.setText(R.string.str_optionsfragment_maxspeed_announce_summary);

			listItems.add(new OptionItem(20401, null,
					getString(R.string.str_optionsfragment_maxspeed_announce_mode),
					getString(R.string.str_optionsfragment_maxspeed_announce_mode_summary)));

			// The announcement details appear only while limitAheadDisabled is off.
			if (!AppSettings.limitAheadDisabled.get()) {
				
				listItems.add(new OptionItem(20403, null,
						getString(R.string.str_optionsfragment_maxspeed_announce_audio),
						getString(R.string.str_optionsfragment_maxspeed_announce_audio_summary)));
				
				listItems.add(new OptionItem(20402, null,
						getString(R.string.str_optionsfragment_maxspeed_announce_radius),
						getString(R.string.str_optionsfragment_maxspeed_announce_radius_summary)));

				listItems.add(new OptionItem(20404, null,
						getString(R.string.str_optionsfragment_maxspeed_announce_exceed),
						getString(R.string.str_optionsfragment_maxspeed_announce_exceed_summary)));

				listItems.add(new OptionItem(20405, null,
						getString(R.string.str_optionsfragment_maxspeed_announce_highway),
						getString(R.string.str_optionsfragment_maxspeed_announce_highway_summary)));
			}

			getListView().setOnItemClickListener(new AnnouncementItemClickListener(this, savedInstanceState));

		} else if (selectedItem == 3) {
			// Offline data section. When any user data exists, the header detail adds the youngest
			// offline timestamp in dd.MM.yyyy HH:mm:ss form with the German locale; otherwise
			// dateStr stays empty. dateStr is also passed to the click listener.
			String settingsDetail = getString(R.string.str_optionsfragment_downloadoffline);
			String dateStr = "";
			if (OfflinePois.hasData(DownloadMode.ALL_FOR_USER)) {
				SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
				dateStr = getString(R.string.str_optionsfragment_lastupdate) + " "
						+ s.format(new Date(OfflinePois.getTimestamp(TimestampMode.YOUNGEST)));
				settingsDetail = getString(R.string.str_optionsfragment_configofflinedata) + " " + dateStr;
			}

			// Without camping or pro access the icon is shown in its locked form.
			if (!AppUtils.isCampingOrProAllowed()) { 
				imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_settings_offline_data));
			} else {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_offline_data));
			}

			title.setText(R.string.str_optionsfragment_offlinedata);
			detail.setText(settingsDetail);

			// The download rows for speedcams, camping and diesel appear only while the matching
			// data is missing; the speedcam row also needs isSearchAllowed.
			if (!OfflinePois.hasData(DownloadMode.SPEEDCAMS) && AccessRules.isSearchAllowed()) {
				listItems.add(new OptionItem(301, null,
						getString(R.string.str_optionsfragment_downloadoffline_title),
						getString(R.string.str_optionsfragment_downloadoffline_summary)));
			}

			if (!OfflinePois.hasData(DownloadMode.CAMPINGINFO)) {
				AccessRules.isOfflineAllowed();
				listItems.add(new OptionItem(309, null,
						getString(R.string.str_optionsfragment_downloadofflinecamping_title),
						getString(R.string.str_optionsfragment_downloadofflinecamping_summary)));
			}
			
			if (!OfflinePois.hasData(DownloadMode.DIESEL)) {
				listItems.add(new OptionItem(310, null,
						getString(R.string.str_optionsfragment_downloadofflinediesel_title),
						getString(R.string.str_optionsfragment_downloadofflinediesel_summary)));
			}


			// Row 308 needs isSyncAllowed, row 307 always shows, and row 304 needs export or
			// tracking rights.
			if (AccessRules.isSyncAllowed()) {
				listItems.add(new OptionItem(308, null,
						getString(R.string.str_optionsfragment_downloadoffline_setcache_title),
						getString(R.string.str_optionsfragment_downloadoffline_setcache_summary)));
			}

			AccessRules.isSyncAllowed();
			listItems.add(new OptionItem(307, null,
					getString(R.string.str_optionsfragment_downloadoffline_map_title),
					getString(R.string.str_optionsfragment_downloadoffline_map_summary)));

			if (AccessRules.isExportAllowed() || AccessRules.isTrackingAllowed()) {
				listItems.add(new OptionItem(304, null,
						getString(R.string.str_optionsfragment_downloadoffline_pois_title),
						getString(R.string.str_optionsfragment_downloadoffline_pois_summary)));
			}
			
			// The update rows 305 and 306 show only without camping or pro access and with user
			// data present; row 305 puts the date on a second line below its summary.
			if (!AppUtils.isCampingOrProAllowed() && OfflinePois.hasData(DownloadMode.ALL_FOR_USER)) {
				String defaultDetails = getString(R.string.str_optionsfragment_updateofflinecams_summary);
				if (AppUtils.isOfflineAccess()) {
					defaultDetails = 
							AppUtils.isCampingOrProAllowed() ?
							getString(R.string.str_optionsfragment_updateofflinecamping_plus_summary) :
							getString(R.string.str_optionsfragment_updateofflinecams_plus_summary);
				}

				listItems.add(new OptionItem(305, null,
						getString(R.string.str_optionsfragment_updateofflinecams_title),
						defaultDetails + "\n" + dateStr));
				listItems.add(new OptionItem(306, null,
								getString(R.string.str_optionsfragment_updateofflinewlan_title),
								getString(R.string.str_optionsfragment_updateofflinewlan_summary)));
			}

			// Rows 311, 302 and 303 are added in every case, after all conditional rows.
			listItems.add(new OptionItem(311, null,
					getString(R.string.str_optionsfragment_show_traffic_when_offline),
					getString(R.string.str_optionsfragment_show_traffic_when_offline_descr)));

			listItems.add(new OptionItem(302, null,
					getString(R.string.str_optionsfragment_downloadoffline_reset),
					getString(R.string.str_optionsfragment_downloadoffline_reset_summary)));

			listItems.add(new OptionItem(303, null,
					getString(R.string.str_optionsfragment_downloadoffline_info),
					getString(R.string.str_optionsfragment_downloadoffline_info_summary)));

			// OptionsItemClickListener also receives the header detail view and dateStr, not only
			// the fragment and saved state.
			getListView().setOnItemClickListener(new OptionsItemClickListener(this, savedInstanceState, detail, dateStr));
		} else if (selectedItem == 4) {
			// Background section. Row 403 always shows; 411 only while no toggle is on; 410 only
			// when autostartMode is not 0; 412, 409 and 407 unless backgroundMonitoring is 2 with
			// autostartMode 0. So the pair chosen as "turn off" in the start-agent dialog (2 and
			// 0) leaves just 403, plus 411 when no toggle is on.
			imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_settings_background_mode));
			title.setText(R.string.background_monitoring_title);
			detail.setText(R.string.background_monitoring_summary);

			listItems.add(new OptionItem(403, null,
					getString(R.string.str_optionsfragment_background_mode),					
					getString(R.string.str_optionsfragment_background_startagent_summary)));

			if (!PoibaseApp.getInstance().isAnyToggleOn()) {
				listItems.add(new OptionItem(411, null,
						getString(R.string.startagent_info),					
						getString(R.string.autostart_function_description)));
			}

			if (AppSettings.autostartMode != 0) {
				listItems.add(new OptionItem(410, null,
						getString(R.string.str_optionsfragment_background_startagent),					
						getString(R.string.str_optionsfragment_background_startagent_options_summary)));
			}

			if (AppSettings.backgroundMonitoring != 2 || AppSettings.autostartMode != 0) {
				listItems.add(new OptionItem(412, null,
						getString(R.string.str_optionsfragment_background_widget),					
						getString(R.string.str_optionsfragment_background_widget_options_summary)));
	
				listItems.add(new OptionItem(409, null,
						getString(R.string.str_optionsfragment_turnonscreen),					
						getString(R.string.str_optionsfragment_turnonscreen_summary)));
	
				String mapusageSummary = getString(R.string.str_optionsfragment_background_usemap_summary);
				if (AccessRules.isSyncAllowed()) {
					// With sync allowed, the last character of the summary is cut and ", " plus
					// the online-only note is appended; e.g. a summary "Use map." becomes "Use
					// map, " followed by that note.
					mapusageSummary = mapusageSummary.substring(0, mapusageSummary.length() - 1) + ", " + getString(R.string.only_if_in_onlinemode);
				}
				listItems.add(new OptionItem(407, null,
						getString(R.string.str_optionsfragment_background_usemap),					
						mapusageSummary));

			}

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;

					// While no toggle is on, rows 403, 407 and 409 open the pro dialog with the
					// background message instead of their setting.
					if (!PoibaseApp.instance.isAnyToggleOn()
							&& (selectedItem == 407 || selectedItem == 409 || selectedItem == 403)) {
						AppUtils.showProDialog(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_backgroundregmsg), false);
					} else if (selectedItem == 403) {
						// showStartAgentDialogStatic forwards to showStartAgentDialog, which
						// returns at once under the same toggle condition checked just above.
						showStartAgentDialogStatic(OptionsFragment.this, savedInstanceState);						
					} else if (selectedItem == 410 || selectedItem == 412) {
						// Rows 410 and 412 open a new OptionsDetailsActivity with ITEM set to the
						// row id, matching the 410 and 412 branches of onActivityCreated.
						Intent intent = new Intent((BaseActivity)getActivity(), OptionsDetailsActivity.class);
						intent.putExtra("ITEM", selectedItem);
						startActivity(intent);
					} else if (selectedItem == 407) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.load_mapdata),
								PoibaseApp.instance.getString(R.string.str_turn_on),
								PoibaseApp.instance.getString(R.string.str_turn_off),
								1, AppSettings.loadMapData, null);
					} else if (selectedItem == 409) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnonscreen),
								PoibaseApp.instance.getString(R.string.str_turn_on),
								PoibaseApp.instance.getString(R.string.str_turn_off),
								0, AppSettings.turnOnScreen, null);
					} else if (selectedItem == 411) {
						Intent intent = new Intent((BaseActivity)getActivity(), TourStartAgent.class);
						startActivity(intent);
					}
				}

			});

		} else if (selectedItem == 412) {
			// Widget section. The transparency row 402 is left out when overlayWidgetShow is 3.
			imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_settings_overlay_widget));
			title.setText(R.string.str_optionsfragment_background_widget);
			detail.setText(R.string.str_optionsfragment_background_widget_options_summary);

			listItems.add(new OptionItem(401, null,
					getString(R.string.str_optionsfragment_background_widget),					
					getString(R.string.str_optionsfragment_background_widget_summary)));

			if (AppSettings.overlayWidgetShow != 3) {
				listItems.add(new OptionItem(402, null,
						getString(R.string.str_optionsfragment_background_widget_transp),					
						getString(R.string.str_optionsfragment_background_widget_transp_summary)));
			}

			getListView().setOnItemClickListener(new WidgetItemClickListener(this, savedInstanceState));

		} else if (selectedItem == 410) {
			// Start-agent options. autostartMode 3 shows the device row 406 and the signal row
			// 404; other modes show 404, the symbol row 405, the confidence row 408 and, unless
			// secondaryFlag134217728 is set, the help row 411.
			imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_settings_auto_start));
			title.setText(R.string.str_optionsfragment_background_startagent);
			detail.setText(R.string.str_optionsfragment_background_startagent_options_summary);

			
			if (AppSettings.autostartMode == 3) {
				
				listItems.add(new OptionItem(406, null,
						getString(R.string.str_optionsfragment_background_bluetooth_devices),					
						getString(R.string.str_optionsfragment_background_bluetooth_devices_summary)));
				
			}
			
			listItems.add(new OptionItem(404, null,
					getString(R.string.str_optionsfragment_background_startagent_signal),					
					getString(R.string.str_optionsfragment_background_startagent_signal_summary)));
			
			if (AppSettings.autostartMode != 3) {
				listItems.add(new OptionItem(405, null,
						getString(R.string.str_optionsfragment_background_startagent_symbol),					
						getString(R.string.str_optionsfragment_background_startagent_symbol_summary)));
				
				listItems.add(new OptionItem(408, null,
						getString(R.string.confidence_startagent),					
						getString(R.string.confidence_startagent_description)));

				if (!AppSettings.secondaryFlag134217728.get()) {
					listItems.add(new OptionItem(411, null,
							getString(R.string.help_and_infos),
							getString(R.string.help_and_infos_desciption)));
				}

			}
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;

					if (selectedItem == 404) {
						// The two buttons play the on and off sounds through the service's
						// WarningManager; while the service has no soundPlayer they do nothing.
						View customView = View.inflate(getActivity(), R.layout.preferences_buttons, null);
						Button btn = (Button)customView.findViewById(R.id.btn1);
						btn.setText(R.string.test_play_on);
						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								WarningManager soundPlayer = PoiwarnerService.soundPlayer;
								if (soundPlayer != null)
									soundPlayer.queueSpeech(R.raw.hg, getString(R.string.snd_backgroundactivated));										
							}
						});

						Button btn2 = (Button)customView.findViewById(R.id.btn2);
						btn2.setText(R.string.test_play_off);
						btn2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								WarningManager soundPlayer = PoiwarnerService.soundPlayer;
								if (soundPlayer != null)
									soundPlayer.queueSpeech(R.raw.hgexit, (String)null);
							}
						});

						
						// The dialog toggles backgroundSound and shows the test buttons as its
						// custom view.
						AppUtils.showSingleChoiceDialog(getActivity(),
								getString(R.string.signal_on_off),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_morefragment_turnoff),
								0, AppSettings.backgroundSound, null,
								customView);


					} else if (selectedItem == 405) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.show_symbol),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_morefragment_turnoff),
								1, AppSettings.agentSymbolOff, null);
					} else if (selectedItem == 406) {
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
						// Up to 25 stored addresses are read. The first key has no suffix and
						// later ones append "_" and the index, e.g. count 3 reads
						// key_bluetooth_adress_3; a missing key reads as "-1".
						final int maxCount = 25;

						List<BluetoothDeviceEntry> bluetoothAddresses = new ArrayList<BluetoothDeviceEntry>();
						for (int count = 0; count < maxCount; count++) {
							String nameKey = "key_bluetooth_adress";
							if (count != 0)
							{
								nameKey += "_";
	 							nameKey += Integer.toString(count);
							}
							String adr = prefs.getString(nameKey, "-1");
							BluetoothDeviceEntry bde = new BluetoothDeviceEntry(adr, -1 /*unbekannt*/); 
							bluetoothAddresses.add(bde);
						}
						
						
						// If Bluetooth is switched off, a message asks to turn it on and no dialog
						// opens.
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (!mBluetoothAdapter.isEnabled()) {
							AppUtils.showMessageAsync(getString(R.string.first_turnon_bluetooth));
							return;
						}

						// Dialog row 0 is "all" and row n is bonded device n-1, so after the loop
						// deviceZaehler equals the number of bonded devices plus one, which is
						// also the size of the checked array.
						List<BluetoothDevice> deviceTempList = new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
						
					    final ArrayList<Integer> curChoiceList = new ArrayList<Integer>();
					    
					    // Anzeigeliste für den Dialog, Index 0 ist "Alle"
					    ArrayList<String> tempDisplayList = new ArrayList<String>();
					    tempDisplayList.add(getString(R.string.str_all));
					    int deviceZaehler = 1;
					    for (BluetoothDevice dev : deviceTempList) {	 					    	
					    	tempDisplayList.add(dev.getName());

							// Zugehörigkeit der aus den Einstellungen ausgelesenen Bluetooth-ID zum Index in der Auswahlliste für den Dialog bestimmen
							for (int count = 0; count < maxCount; count++) {
						    	// Addresses are compared ignoring case. A stored address found
						    	// among the bonded devices preselects that device's row and
						    	// records the row in the entry.
						    	if (dev.getAddress().compareToIgnoreCase(bluetoothAddresses.get(count).address) == 0) {
						    		curChoiceList.add(deviceZaehler);								    		
						    		bluetoothAddresses.get(count).deviceIndex = deviceZaehler;
						    		break;
						    	}
					    	}
					    	deviceZaehler++;
					    }
							
					    // wenn ein Device nicht gekoppelt ist, die entspr. ID auf -1 setzen
					    for (int count = 0; count < maxCount; count++) {
					    	if (bluetoothAddresses.get(count).address.compareToIgnoreCase("-1") != 0						    		
					    			&& bluetoothAddresses.get(count).deviceIndex == -1) {
					    		bluetoothAddresses.get(count).address = "-1";
					    	}
					    }

					    // Without any stored match, "all" is preselected.
					    if (curChoiceList.size() == 0) {
					    	curChoiceList.add(0);
					    }

					    final List<BluetoothDevice> deviceTempList2 = deviceTempList; 
					    final SharedPreferences prefs2 = prefs;
					    
					    AlertDialog.Builder builder = new StyledAlertBuilder(getActivity());
						
					    final boolean[] checkedItemsVar = new boolean[deviceZaehler];
					    for (int count = 0; count < deviceZaehler; count++) {
					    	checkedItemsVar[count] = false;
					    }
					    for (Iterator<Integer> it = curChoiceList.iterator(); it.hasNext();) {
					    	checkedItemsVar[it.next()] = true;
					    }
					    
					    builder.setTitle(R.string.bluetooth_recognition_for)
							.setMultiChoiceItems(tempDisplayList.toArray(new CharSequence[tempDisplayList.size()]), checkedItemsVar, new DialogInterface.OnMultiChoiceClickListener() {
										// Keeps curChoiceList, checkedItemsVar and the ListView in
										// step. Checking row 0 unchecks every device row so only
										// "all" remains; checking or unchecking a device row
										// removes "all". Example: with rows 1 and 2 checked,
										// tapping row 0 leaves [0]; tapping row 2 then leaves [2];
										// unchecking row 2 leaves an empty list.
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											if (!isChecked && curChoiceList.contains(which)) {
												curChoiceList.remove(Integer.valueOf(which));
												checkedItemsVar[which] = false;
											} else if (isChecked && !curChoiceList.contains(which)) {
												curChoiceList.add(which);
												checkedItemsVar[which] = true;
											}
											
											ListView listView = ((AlertDialog) dialog).getListView();
											if (which == 0) {
												// Entfernen Auswahl, wenn auf ALLE geklickt
												for (int count = 0; count < curChoiceList.size(); count++) {
													if (curChoiceList.get(count) != 0) {
														listView.setItemChecked(curChoiceList.get(count), false);
														checkedItemsVar[curChoiceList.get(count)] = false;
													}
												}
												listView.setItemChecked(0, true); //check "ALL"
												curChoiceList.clear();
												curChoiceList.add(which); //add index
												checkedItemsVar[which] = true;
											} else {
												listView.setItemChecked(0, false); //uncheck "ALL"
												curChoiceList.remove(Integer.valueOf(0)); //remove "ALL" index
												checkedItemsVar[0] = false;
											}
											listView.invalidate();
										}
							        })												
							.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
										// OK first removes all 25 keys, then writes the chosen
										// devices from key index 0 upward in list order. Example:
										// rows 3 then 1 store device 2 under key_bluetooth_adress
										// and device 0 under key_bluetooth_adress_1.
										public void onClick(DialogInterface dialog, int id) {											    
										    // remove current preference
										    for (int count = 0; count < maxCount; count++) {
												String nameKey = "key_bluetooth_adress";
												if (count != 0)
												{
													nameKey += "_";
						 							nameKey += Integer.toString(count);
												}												
												SharedPreferences.Editor edit = prefs2.edit();
												edit.remove(nameKey).apply();
											    
										    }

										    // Choosing "all" alone, or leaving the list empty,
										    // ends with every key removed.
										    if (curChoiceList.size() == 1 && curChoiceList.get(0) == 0) {
										    	// Bei ALL wird nichts gespeichert!
										    } else {
												int indexOfBluetooth = 0;
												for (Iterator<Integer> it = curChoiceList.iterator(); it.hasNext();) {
										    		BluetoothDevice dev = deviceTempList2.get(it.next() - 1); // -1, da noch "ALL" dabei ist!
										    		
													String nameKey = "key_bluetooth_adress";
													if (indexOfBluetooth != 0)
													{
														nameKey += "_";
									 					nameKey += Integer.toString(indexOfBluetooth);
													}

													// Bluetooth-Adresse in Einstellungen speichern
													SharedPreferences.Editor edit = prefs2.edit();
													edit.putString(nameKey, dev.getAddress()).apply();
										    		indexOfBluetooth++;
												}
										    }
										}
							        })
							.setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// User cancelled the dialog
											}
										});
						builder.show();



					} else if (selectedItem == 408) {
						StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
					    View customView3 = View.inflate(getActivity(), R.layout.dlg_slider_view_confidence, null);

						// The confidence slider runs from 40 to 100 percent and starts at the
						// stored value; the label follows the thumb while dragging.
						final DiscreteSeekBar discreteSeek = (DiscreteSeekBar)customView3.findViewById(R.id.slider);
						final TextView curValueToShow = (TextView)customView3.findViewById(R.id.curValue);
						TextView settingsDescr = (TextView)customView3.findViewById(R.id.settingsDescr);
						settingsDescr.setText(R.string.when_to_recognize_driving);
						settingsDescr.setVisibility(View.VISIBLE);
						TextView leftSide = (TextView)customView3.findViewById(R.id.leftSide);
						TextView rightSide = (TextView)customView3.findViewById(R.id.rightSide);
						leftSide.setText(getString(R.string.faster_recognition));
						rightSide.setText(getString(R.string.less_starterrors));
						discreteSeek.setMin(40);
						discreteSeek.setMax(100);
						discreteSeek.setIndicatorFormatter("%d%%");
						
						curValueToShow.setText(AppSettings.autostartConfidence+"%");
						curValueToShow.setVisibility(View.VISIBLE);
						discreteSeek.setProgress(AppSettings.autostartConfidence);
						discreteSeek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
						      @Override
						      public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
						    	  curValueToShow.setText(value + "%");
						      }

						      @Override
						      public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
						        
						      }

						      @Override
						      public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
						        
						      }
						});

						builder.setView(customView3);
						builder.setTitle(R.string.confidence_of_startagent)
							    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							               public void onClick(DialogInterface dialog, int id) {
							            	   // Only OK applies the value: it goes to AppSettings,
							            	   // to the static copy in
							            	   // ActivityRecognitionIntentService and to the
							            	   // preference key_autostart_confidence.
							            	   AppSettings.autostartConfidence = discreteSeek.getProgress();
							            	   ActivityRecognitionIntentService.autostartConfidence = AppSettings.autostartConfidence;
												
												SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
												prefs.edit().putInt("key_autostart_confidence", AppSettings.autostartConfidence).apply();
							               }
							           })
							    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							               public void onClick(DialogInterface dialog, int id) {
							               }
							           }).setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
										}
							           });
							builder.show();

					} else if (selectedItem == 411) {
						Intent intent = new Intent((BaseActivity)getActivity(), TourStartAgent.class);
						startActivity(intent);
					}

				}

			});

		} else if (selectedItem == 8) {
			// Smartwatch section. Row 801 toggles the smartwatch flag; row 802 needs a toggle to
			// be on, otherwise it opens the pro dialog.
			imageView.setImageDrawable(AppUtils.getLockedDrawable(R.drawable.ic_more_smartwatch));
			title.setText(R.string.str_optionsfragment_smartwatch);
			detail.setText(R.string.str_optionsfragment_smartwatchsummary);

			listItems.add(new OptionItem(801, null,
					getString(R.string.str_optionsfragment_smartwatch),
					getString(R.string.str_optionsfragment_smartwatchsummary)));

			listItems.add(new OptionItem(802, null,
					getString(R.string.str_optionsfragment_smartwatch_vote),
					getString(R.string.str_optionsfragment_smartwatch_votesummary)));

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;

					if (selectedItem == 801) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), 
								PoibaseApp.instance.getString(R.string.str_optionsfragment_smartwatch),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnon),
								PoibaseApp.instance.getString(R.string.str_morefragment_turnoff),
								0, AppSettings.smartwatch, new AppUtils.IndexCallback() {											
											@Override
											public void onIndexSelected(int index) {
												// After the choice, an info message appears when the
												// smartwatch is on while autostartMode is 0.
												if (AppSettings.smartwatch.get() && AppSettings.autostartMode == 0) {
													AppUtils.showMessageAsync(getString(R.string.str_optionsfragment_wearablesinfo));
												}
											}
										});

					} else if (selectedItem == 802) {
						if (!PoibaseApp.instance.isAnyToggleOn()) {
							AppUtils.showProDialog(getActivity(),
									PoibaseApp.instance.getString(R.string.str_optionsfragment_smartwatchregmsg), false);
						} else {
							AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.speedcam_votes),
									PoibaseApp.instance.getString(R.string.str_turn_on),
									PoibaseApp.instance.getString(R.string.str_turn_off),
									1, AppSettings.speedcamVotes, null);
						}
					}
				}

			});

		} else if (selectedItem == 13) {
			// Routing settings are loaded first so every summary built below shows the stored
			// values.
			AppSettings.loadRoutingSettings(getActivity());
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_routenoptionen));
			title.setText(R.string.route_options);
			detail.setText(R.string.configuration_routecalculation);

			
			listItems.add(new OptionItem(1323, null,
					getString(R.string.navigation_guidance),
					getString(R.string.routeguidance_settings_descr)));
			
			listItems.add(new OptionItem(1329, null,
					getString(R.string.set_dest_per_voice),
					getString(R.string.set_dest_per_voice_descr)));

			// Profil
			String profileText = getString(R.string.profile) + " ";
			// Profiles 0 to 4 append car, pedestrian, bicycle, truck or camping car to the row
			// title; any other value leaves only the prefix.
			if(AppSettings.routingProfile == 0 ) {
				String car = getString(R.string.car);
				profileText = profileText + car;
			}
			else if(AppSettings.routingProfile == 1) {
				String pedest = getString(R.string.pedesterian);
				profileText = profileText + pedest;
			}
			else if(AppSettings.routingProfile == 2) {
				String bicycle = getString(R.string.bicycle);
				profileText = profileText + bicycle;
			}
			else if(AppSettings.routingProfile == 3) {
				String truck = getString(R.string.truck);
				profileText = profileText + truck;

			}
			else if(AppSettings.routingProfile == 4) {
				String camper = getString(R.string.camping_car);
				profileText = profileText + camper;

			}
		
			listItems.add(new OptionItem(1301, null,
					profileText,					
					getString(R.string.choose_trafficway)));

			// Routing-Typ
			String routingTypeString = "";
			// The routing type row is left out for profiles 1, 2 and 3. Its title is the type word
			// plus " " plus the route word, e.g. routingType 1 gives the shortest text followed by
			// the route text.
			if(AppSettings.routingProfile == 1 || AppSettings.routingProfile == 2 || AppSettings.routingProfile == 3) {
				// Routing-Typ nicht anzeigen bei Fußgänger,Fahrrad,Lkw
			}
			else {
				String route = "";
				if(AppSettings.routingType == 0 ) {
					String fastest = getString(R.string.fastest);
					routingTypeString = routingTypeString + fastest;
				}
				else if(AppSettings.routingType == 1) {
					String shortest = getString(R.string.shortest);
					routingTypeString = routingTypeString + shortest;
				}
				else if(AppSettings.routingType == 2) {
					String economic = getString(R.string.economic);
					routingTypeString = routingTypeString + economic;
				}
				route = getString(R.string.route);
				routingTypeString = routingTypeString + " " + route;			
				listItems.add(new OptionItem(1302, null,
						routingTypeString,					
						getString(R.string.route_calculation)));
			}
			
			// Profiles 0, 3 and 4 get the traffic, diesel ban, environment zone and road-type
			// rows; profiles 1 and 2 get only the public transit row instead.
			if(AppSettings.routingProfile == 0 || AppSettings.routingProfile == 3 || AppSettings.routingProfile == 4) {
				String trafficModInfo = routingTypeString;
				if(AppSettings.trafficCalc == 0 ) {
					String noTraffic = getString(R.string.dont_use_trafficsituation);
					trafficModInfo = noTraffic;
				}
				else if(AppSettings.trafficCalc == 1) {
					String oldTraffic = getString(R.string.use_traffic_main_only); 
					trafficModInfo = oldTraffic;
				}
				else if(AppSettings.trafficCalc == 2) {
					String realTraffic = getString(R.string.use_traffic_realtimedata);
					trafficModInfo = realTraffic;
				}
				listItems.add(new OptionItem(1322, null,
						trafficModInfo,					
						getString(R.string.route_calculation_info)));
				
				
				String ban = trafficModInfo;
				// Diesel codes 0, 4, 5, 6, 104, 105 and 106 each select their own text; the same
				// codes are used by showDieselBanDialog.
				if(AppSettings.euroDiesel == 0) {
					String ban_none = getString(R.string.dont_use_diesel_ban);
					ban = ban_none;
				}
				else if(AppSettings.euroDiesel == 4) {
					String ban_euro4 = getString(R.string.diesel_is_euro4);
					ban = ban_euro4;
				}
				else if(AppSettings.euroDiesel == 5) {
					String ban_euro5 = getString(R.string.diesel_is_euro5);
					ban = ban_euro5;
				}
				else if(AppSettings.euroDiesel == 6) {
					String ban_euro6 = getString(R.string.diesel_is_euro6);
					ban = ban_euro6;
				}
				else if(AppSettings.euroDiesel == 104) {
					String ban_euro4Truck = getString(R.string.diesel_is_euro4_truck);
					ban = ban_euro4Truck;
				}
				else if(AppSettings.euroDiesel == 105) {
					String ban_euro5Truck = getString(R.string.diesel_is_euro5_truck);
					ban = ban_euro5Truck;
				}
				else if(AppSettings.euroDiesel == 106) {
					String ban_euro6Truck = getString(R.string.diesel_is_euro6_truck);
					ban = ban_euro6Truck;
				}
				
				listItems.add(new OptionItem(1324, null,
						ban,					
						getString(R.string.diesel_ban_info)));

				// Umweltzone
				String zoneTitle = EnvironmentZoneSetting.getInstance().getTitle();
				String zone = "";
				// An environment zone value of 0 shows the "don't use" text; any other value shows
				// "avoid".
				if (EnvironmentZoneSetting.getInstance().getValidValue().intValue() == 0) {
					zone = zoneTitle + ": " + getString(R.string.dont_use);	
				} else {
					zone = zoneTitle + ": " + getString(R.string.avoid);	
				}
				listItems.add(new OptionItem(EnvironmentZoneSetting.getInstance(), null,
						zone,
						EnvironmentZoneSetting.getInstance().getSummary()));
				
				// Autobahn 
				String highwaysString = "";
				// Each road-type row shows the "not allowed" text when its avoid flag is true and
				// the "allowed" text otherwise.
				if(AppSettings.avoidHighways.get()) {
					String highwayNotAllowed = getString(R.string.highways_not_allowed);
					highwaysString = highwaysString + highwayNotAllowed;
				}
				else {
					String highwayAllowed = getString(R.string.highways_allowed);
					highwaysString = highwaysString + highwayAllowed;
				}
				listItems.add(new OptionItem(1303, null,
						highwaysString,					
						getString(R.string.use_highways)));
				// Maut
				String tollFeeRoadsString = "";
				if(AppSettings.avoidTollRoads.get()) {
					String tollFeeRoadsNotAllowed = getString(R.string.toll_fee_roads_not_allowed);
					tollFeeRoadsString = tollFeeRoadsString + tollFeeRoadsNotAllowed;
				}
				else {
					String tollFeeRoadsAllowed = getString(R.string.toll_fee_roads_allowed);
					tollFeeRoadsString = tollFeeRoadsString + tollFeeRoadsAllowed;
				}
				listItems.add(new OptionItem(1304, null,
						tollFeeRoadsString ,					
						getString(R.string.use_toll_fee_roads)));
				// Fähre
				String ferriesString = "";
				if(AppSettings.avoidFerries.get()) {
					String ferriesNotAllowed = getString(R.string.ferries_not_allowed);
					ferriesString = ferriesString + ferriesNotAllowed;
				}
				else {
					String ferriesAllowed = getString(R.string.ferries_allowed);
					ferriesString = ferriesString + ferriesAllowed;
				}
				listItems.add(new OptionItem(1305, null,
						ferriesString ,					
						getString(R.string.use_ferries)));				
				// Tunnel
				String tunnelsString = "";
				if(AppSettings.avoidTunnels.get()) {
					String tunnelsNotAllowed = getString(R.string.tunnels_not_allowed);
					tunnelsString = tunnelsString + tunnelsNotAllowed;
				}
				else {
					String tunnelsAllowed = getString(R.string.tunnels_allowed);
					tunnelsString = tunnelsString + tunnelsAllowed;
				}
				listItems.add(new OptionItem(1306, null,
						tunnelsString ,					
						getString(R.string.use_tunnels)));
				//  Unbefestigte
				String dirtyRoadsString = "";
				if(AppSettings.avoidDirtRoads.get()) {
					String dirtyRoadsNotAllowed = getString(R.string.dirty_roads_not_allowed);
					dirtyRoadsString = dirtyRoadsString + dirtyRoadsNotAllowed;
				}
				else {
					String d_rAllowed = getString(R.string.dirty_roads_allowed);
					dirtyRoadsString = dirtyRoadsString + d_rAllowed;
				}
				listItems.add(new OptionItem(1307, null,
						dirtyRoadsString ,					
						getString(R.string.use_dirty_roads)));
				// Autoreisezug
				String carTrainString = "";
				if(AppSettings.avoidCarTrains.get()) {
					String carTrainNotAllowed = getString(R.string.car_train_not_allowed);
					carTrainString = carTrainString + carTrainNotAllowed;
				}
				else {
					String carTrainAllowed = getString(R.string.car_train_allowed);
					carTrainString = carTrainString + carTrainAllowed;
				}
				listItems.add(new OptionItem(1309, null,
						carTrainString,					
						getString(R.string.use_car_trains)));

			}
			
			else if(AppSettings.routingProfile == 1 || AppSettings.routingProfile == 2) {				
				// Öffentlicher Verkehr bei Fußgänger und Fahrrad
				String publicTraffic = "";
				if(AppSettings.avoidPublicTransit.get()) {
					String publicTrafficNotAllowed = getString(R.string.public_traffic_not_allowed);
					publicTraffic = publicTraffic + publicTrafficNotAllowed;
				}
				else {
					String publicTrafificAllowed = getString(R.string.public_traffic_allowed);
					publicTraffic = publicTraffic + publicTrafificAllowed;
				}
				listItems.add(new OptionItem(1310, null,
						publicTraffic ,					
						getString(R.string.use_public_traffic)));
			}
			// Profiles 3 and 4 add the vehicle limits, formatted with the German locale, so the
			// decimal mark is a comma; e.g. a weight of 7.5 shows "7,5t" and a height of 3.8 with
			// two decimals shows "3,80m".
			if(AppSettings.routingProfile == 3 || AppSettings.routingProfile == 4) {
				// gesamtgewicht
				String weightColumn = getString(R.string.maximum_weight_total) + " " + String.format(Locale.GERMANY, "%.1f", AppSettings.truckWeightLimit) + "t";
				listItems.add(new OptionItem(1318, null,
						weightColumn ,					
						getString(R.string.max_weight_in_tons)));
				// lkw-länge
				String lengthColumn = getString(R.string.length) + " " + String.format(Locale.GERMANY, "%.1f", AppSettings.truckLength) + "m";
				listItems.add(new OptionItem(1317, null,
						lengthColumn ,					
						getString(R.string.length_in_meters)));
				// höhe
				String heightColumn = getString(R.string.height) + " " + String.format(Locale.GERMANY, "%.2f", AppSettings.truckHeight) + "m";
				listItems.add(new OptionItem(1315, null,
						heightColumn ,					
						getString(R.string.height_in_meters)));
				// breite
				String widthColumn = getString(R.string.truck_width) + " " + String.format(Locale.GERMANY, "%.2f", AppSettings.truckWidth) + "m";
				listItems.add(new OptionItem(1316, null,
						widthColumn ,					
						getString(R.string.truck_width_in_meters)));

				// gewicht pro achse
				String weightAxleColumn = getString(R.string.truck_weight_ax) + " " + String.format(Locale.GERMANY, "%.1f", AppSettings.truckWeightPerAxle) + "t";
				listItems.add(new OptionItem(1319, null,
						weightAxleColumn ,					
						getString(R.string.truck_weight_ax_in_tons)));
				
				// anzahl anhänger
				String trailerColumn = getString(R.string.truck_trailer) + " " + AppSettings.truckTrailerCount;
				listItems.add(new OptionItem(1320, null,
						trailerColumn ,					
						getString(R.string.number_trailers)));
				
				// gefahrgut
				String dangerousGoodsColumn = getString(R.string.danger_goods) + " " + AppSettings.describeDangerousGoods(AppSettings.truckDangerousGoods);
				listItems.add(new OptionItem(1321, null,
						dangerousGoodsColumn ,					
						getString(R.string.containing_danger_goods)));
			}
			
			
			// All clicks in the route options section go to RouteOptionsItemListener.
			getListView().setOnItemClickListener(new RouteOptionsItemListener(this, savedInstanceState));

		} else if (selectedItem == 1323) {
			// Einstellung "Routenführung"
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_spoken_warning));
			title.setText(getString(R.string.navigation_guidance_title));
			detail.setText(getString(R.string.routeguidance_settings_descr));

			listItems.add(new OptionItem(1324, null,
					getString(R.string.navigation_guidance), getString(R.string.navigation_guidance_desc)));
			
			// The priority choice appears only when not synced, ads are allowed, and neither
			// secondaryFlag134217728 nor forceTtsVoice is set.
			if (!AccessRules.isSynced() && AccessRules.isAdsAllowed() && !AppSettings.secondaryFlag134217728.get() && !AppSettings.forceTtsVoice.get()) {
				listItems.add(new OptionItem(1325, null,
						getString(R.string.settings_priority_title), getString(R.string.priority_guidance)));
			}

			// The timing rows 1326 and 1327 and the detail row 1328 appear only while isSynced is
			// false.
			if (!AccessRules.isSynced()) {
			
				listItems.add(new OptionItem(1326, null,
						getString(R.string.first_guidance),
						getString(R.string.timing_first_guidance)));
			
				listItems.add(new OptionItem(1327, null,
						getString(R.string.second_guidance),
						getString(R.string.timing_second_guidance)));
			
				listItems.add(new OptionItem(1328, null,
						getString(R.string.guidance_detailed_or_short),
						getString(R.string.guidance_detailed_or_short_descr)));
			}
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					OptionItem optionItem = (OptionItem) getListAdapter().getItem(position);
					int selectedItem = optionItem.id;
					// Every change in this section ends with GuidanceState.refresh, so the stored
					// guidance settings and the refreshed state stay in step.
					if (selectedItem == 1324) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), 
								getString(R.string.navigation_guidance),
								getString(R.string.str_turn_on), getString(R.string.str_turn_off),
								1, AppSettings.guidanceVoiceOff, new AppUtils.IndexCallback() {									
									@Override
									public void onIndexSelected(int index) {
										GuidanceState.refresh();
									}
								});
					} else if (selectedItem == 1325) {
						AppUtils.showSingleChoiceDialogNoView(getActivity(), getString(R.string.settings_priority_title),
								getString(R.string.route_guidance), getString(R.string.str_optionsfragment_speedcamwarning),
								1, AppSettings.interruptAllowed, null);
					} else if (selectedItem == 1326) {
						// The first guidance is set by a slider from 15 to 26 s, the second from 3
						// to 8 s. The checkbox stores the deactivate state in guidanceNoPreview or
						// guidanceNoFinal.
						showSliderDialogFor(OptionsFragment.this, getActivity(), AppSettings.guidanceFirst,
								getString(R.string.timing_first_guidance_short), getString(R.string.timing_in_seconds),
								15, 26, "s", getString(R.string.deactivate), AppSettings.guidanceNoPreview.get(), new SliderCallback() {
									@Override
									public void onValueSet(int value, boolean checked) {
										AppSettings.guidanceNoPreview.set(checked, SaveMode.SET_AND_SAVE);
										AppSettings.guidanceFirst = value;
										AppSettings.saveRoutingSettings(getActivity());
										GuidanceState.refresh();
									}
								});
						
					} else if (selectedItem == 1327) {
						showSliderDialogFor(OptionsFragment.this, getActivity(), AppSettings.guidanceSecond,
								getString(R.string.timing_second_guidance_short), getString(R.string.timing_in_seconds),
								3, 8, "s", getString(R.string.deactivate), AppSettings.guidanceNoFinal.get(), new SliderCallback() {
									@Override
									public void onValueSet(int value, boolean enabled) {
										AppSettings.guidanceNoFinal.set(enabled, SaveMode.SET_AND_SAVE);
										AppSettings.guidanceSecond = value;
										AppSettings.saveRoutingSettings(getActivity());
										GuidanceState.refresh();
									}
								});		

					} else if (selectedItem == 1328) {
						// Two flags map to four rows: both off gives 0, only finalDetailOff gives
						// 1, only previewDetailOff gives 2, both on gives 3. OK writes the same
						// pairs back for the chosen row.
						int checkedItem = 0;
						if (AppSettings.finalDetailOff.get()	&& !AppSettings.previewDetailOff.get()) {
							checkedItem = 1;
						} else if (!AppSettings.finalDetailOff.get() && AppSettings.previewDetailOff.get()) {
							checkedItem = 2;
						} else if (AppSettings.finalDetailOff.get() && AppSettings.previewDetailOff.get()) {
							checkedItem = 3;
						}
						
						final AtomicInteger selection = new AtomicInteger(checkedItem);

						AlertDialog.Builder builder = new StyledAlertBuilder(getActivity());
						builder.setTitle(R.string.detailed_guidance)
								.setSingleChoiceItems(
										new CharSequence[] { getString(R.string.for_both),
												getString(R.string.only_first),
												getString(R.string.only_second),
												getString(R.string.for_none) }, selection.get(),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												selection.set(which);
											}
										})
								.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {

												if (selection.get() == 0) {
													AppSettings.finalDetailOff.set(false, SaveMode.SET_AND_SAVE);
													AppSettings.previewDetailOff.set(false, SaveMode.SET_AND_SAVE);
												} else 	if (selection.get() == 2) {
													AppSettings.finalDetailOff.set(false, SaveMode.SET_AND_SAVE);
													AppSettings.previewDetailOff.set(true, SaveMode.SET_AND_SAVE);
												} else 	if (selection.get() == 1) {
													AppSettings.finalDetailOff.set(true, SaveMode.SET_AND_SAVE);
													AppSettings.previewDetailOff.set(false, SaveMode.SET_AND_SAVE);
												} else 	if (selection.get() == 3) {
													AppSettings.finalDetailOff.set(true, SaveMode.SET_AND_SAVE);
													AppSettings.previewDetailOff.set(true, SaveMode.SET_AND_SAVE);
												}
												
												GuidanceState.refresh();
											}
										});
						builder.show();
					}
				}
			});	

		}

		// After the list is built, the host OptionsDetailsActivity can request the start-agent or
		// the diesel ban dialog; when the first flag returns true the second is not consulted.
		if (getActivity() instanceof OptionsDetailsActivity && ((OptionsDetailsActivity) getActivity()).consumeBackgroundSettingsFlag()) {
			showStartAgentDialog(savedInstanceState);
		} else if (getActivity() instanceof OptionsDetailsActivity && ((OptionsDetailsActivity) getActivity()).consumeDieselSettingsFlag()) {
			showDieselBanDialog(savedInstanceState);
		} 

		// Publishes every row the chosen branch added to listItems.
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7832287) {
			PoibaseApp.resultPending = false;
		}
	}
	
	/**
	 * Without export rights, shows the offline POI teaser and rebuilds the screen, which also
	 * resets requestCode. Otherwise the selection from the intent is compared with the stored
	 * "offlinePOIs" filter on a worker thread.
	 */
	public void handleOfflinePoisIntent(Intent intent) {
		boolean offlineActivated = AccessRules.isExportAllowed();
		if (!offlineActivated) {
			AppUtils.showProDialog(getActivity(),
					PoibaseApp.instance.getString(R.string.offline_pois_teaser), true); 
			refresh(null);
		} else {
			poiFilter = SelectOvActivity.loadSelections(null, intent, true);
			new Thread(new Runnable() { 
				@Override
				public void run() {
				poiFilter.loadCategories();
				final CategoryFilter curFilter = CategoryFilter.load("offlinePOIs");
				curFilter.loadCategories();
				// Only when the loaded ids differ, or the new ones are null, is the new filter
				// saved, the loading dialog shown and the difference downloaded; after that the
				// group tree is reloaded and the screen rebuilt. With matching ids none of this
				// happens.
				if (poiFilter != null && (poiFilter.loadedIds == null || !poiFilter.loadedIds.equals(curFilter.loadedIds))) { 
					final BaseActivity a = (BaseActivity) getActivity();
					poiFilter.save("offlinePOIs");
					if (a != null) {a.showLoadingDialog(true);}
					
					// downloadDiff receives both the stored filter and the new one, and this runs
					// on the worker thread started above.
					OfflinePois.downloadDiff(a, LoadType.DOWNLOADALL, DownloadMode.POIS, curFilter, poiFilter);

					ArrayList<CategoryGroup> allCategories = PoibaseApp.instance.getServerClient().loadGroups("", true, false);
					ArrayList<CategoryGroup> newCategories = PoibaseApp.instance.getServerClient().filterGroups(allCategories, poiFilter.loadedIds);
					PoibaseApp.instance.getServerClient().showGroupTree(newCategories);
					
					refresh(null);
				}
			}
			}).start();
		}
	}
	
	public void handleOfflineIntent(Intent intent) {
		// The chosen package ids go into selectedIds; a null result starts nothing.
		selectedIds = SelectOfflineActivity.restoreSelections(null, intent, false);
		if (selectedIds != null) {
			MapDownloadTask manager = mapManager;
			// The progress dialog is shown only when the package list request was started and the
			// fragment is attached; the list starts the uninstall and install in onPackageFetched.
			if (manager != null && manager.hasMapPackages() && getActivity() != null) {
				((BaseActivity)getActivity()).toggleProgressDialog(true);
			}
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		Intent intent = getActivity().getIntent();
		if ((intent != null ? intent.getIntExtra("ITEM", -1) : -1) == 13 && !routeRecalcDone) {
			MapRoute currentRoute = RouteManager.currentRoute;
			if (currentRoute != null && currentRoute.getRoute() != null) {
				final Activity activity = getActivity();
				ConfirmDialog dlg = new ConfirmDialog(activity,
						PoibaseApp.instance.getString(R.string.recalculate_routing),
						ConfirmDialog.DialogButtons.twoButtons);
				dlg.listener = new ConfirmDialog.ConfirmListener() {
					@Override
					public void onPositive(Boolean value) {
						// On yes, calculateRoute2 receives the current route's waypoints, 65535
						// and the mode IF_EXISTING_NOT_ON_CUR_ROUTE.
						RouteManager.calculateRoute2(activity, RouteManager.currentRoute.getRoute().getRouteWaypoints(), 65535,
								RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE, false);
					}

					@Override
					public void onNegative(Boolean value) {
					}
				};
				dlg.show();
			}
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Static, so the last drawn value survives fragment rebuilds; -1 means nothing drawn yet,
	 * which forces the next update.
	 */
	public static int lastProgress = -1;
	
	@Override
	public void onProgress(final int progress) {
		if (lastProgress != progress && getActivity() != null) {
			lastProgress = progress;
			
			final Activity a = getActivity();
			if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView detail = (TextView) a.findViewById(R.id.detail);
					ImageView imageView = (ImageView) a.findViewById(R.id.icon);
					String first = PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadoffline);
					// Values up to 100 show a percentage and the animated icon; 100 also adds a
					// "please wait" note. Above 100, e.g. 101 from onPackageInstalled, the static
					// icon returns.
					if (progress <= 100) {
						// Example: progress 42 gives the base text, a new line, the download text
						// and " 42%".
						first = first 
								+ "\n" + PoibaseApp.instance.getString(R.string.update_download_mapdata) + " "
								+ progress + "%";
						if (progress == 100) {
							first = first + " (" + PoibaseApp.instance.getString(R.string.please_wait).toLowerCase() + "..)";
						}
						// The ImageView tag records whether the animated drawable is installed, so
						// the animation starts once per download rather than on each percent, and
						// a value over 100 swaps back only while the tag is not already false.
						if (imageView.getTag() == null || !(Boolean)imageView.getTag()) {
							imageView.setTag(true);
							imageView.setImageDrawable(getResources().getDrawable(R.drawable.custom_progress_dialog_animation));

							AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
							frameAnimation.start();
							imageView.invalidate();
						}
					} else if (imageView.getTag() == null || (Boolean)imageView.getTag()) {
						imageView.setTag(false);
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_offline_data));
						imageView.invalidate();
					}
					detail.setText(first);
					detail.invalidate();
				}
			});
			}
		}

		if (progressTimer != null) {
			progressTimer.cancel();
		}

		// CountDownTimer creates its handler on the thread that builds it, so the new 60000
		// countdown is built on the main looper even when onProgress runs elsewhere.
		if (progress <= 100) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	progressTimer = new CountDownTimer(60000, 60000) { 
						public void onFinish() {
							// nothing
						}
						@Override
						public void onTick(long r) {
							// nothing
						}
					}.start();

	            }
	        });
		}
	}


	@Override
	public void onPackageUpdated(MapDownloadTask loader, MapPackage mapPack, MapLoader.ResultCode errorCode) {
		// The timer is cancelled and the result checked before the install; a failing code clears
		// selectedIds, so the install below is skipped.
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		showMapError(errorCode);
		
		// While selectedIds is set, the finished removal starts the install.
		if (selectedIds != null) {
			loader.installPackages(selectedIds, mapPack);
		}

		
	}

	@Override
	public void onPackageFetched(MapDownloadTask loader, MapPackage mapPack, MapLoader.ResultCode errorCode) {
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		if (getActivity() != null) {
			((BaseActivity)getActivity()).toggleProgressDialog(false);
		}

		if (selectedIds != null) {
			// Setting lastProgress to -1 first ensures the 0 is drawn even if 0 was the last value
			// shown.
			OptionsFragment.lastProgress = -1;
			onProgress(0);
			loader.uninstallPackages(selectedIds, mapPack);
		}
	}

	@Override
	public void onPackageInstalled(MapDownloadTask loader, MapPackage mapPack, MapLoader.ResultCode errorCode) {
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		showMapError(errorCode);

		// 101 lies above the percent range, so onProgress shows only the base text and restores
		// the static icon.
		onProgress(101);
	
	}

	@Override
	public void onUpdateChecked(MapDownloadTask loader, boolean running, String mapId, String status, MapLoader.ResultCode errorCode) {
	}
	
	
	
	/**
	 * Pairs a stored address with its row in the Bluetooth dialog. deviceIndex -1 means no bonded
	 * device matched; address "-1" marks an empty slot.
	 */
	public class BluetoothDeviceEntry {
		public String address;
		public int deviceIndex;
		public BluetoothDeviceEntry(String address, int deviceIndex) {
			this.address = address;
			this.deviceIndex = deviceIndex;
		}
	}


	/**
	 * Receives the slider value and checkbox state after OK; cancelling does not call it.
	 */
	public interface SliderCallback {
		public void onValueSet(int value, boolean checkState);
	}


	/**
	 * Static entry point that forwards all arguments unchanged to the instance method of the given
	 * fragment.
	 */
	public static void showSliderDialogFor(OptionsFragment fragment,
			Activity activity, int value, String descrStr, String titleStr,
			int min, int max, String unitStr, String checkString, boolean isChecked,
			SliderCallback callback) {
		fragment.showSliderDialog(activity, value, descrStr, titleStr, min, max, unitStr, checkString, isChecked, callback);
	}

	/**
	 * Builds a slider dialog limited to min and max, with unitStr appended to every shown value;
	 * e.g. min 3, max 8 and unit "s" label the ends "MIN\n3s" and "MAX\n8s" and show a value of 5
	 * as "5s".
	 */
	public final void showSliderDialog(Activity activity, int value, String descrStr, String titleStr,
			int min, int max, final String unitStr, String checkString, boolean isChecked,
			final SliderCallback callback) {
		AlertDialog.Builder builder = new StyledAlertBuilder(activity);
		View customView = View.inflate(activity, R.layout.dlg_slider_view_confidence, null);

		final DiscreteSeekBar discreteSeek = (DiscreteSeekBar) customView.findViewById(R.id.slider);
		final TextView curValueToShow = (TextView) customView.findViewById(R.id.curValue);
		TextView settingsDescr = (TextView) customView.findViewById(R.id.settingsDescr);
		final CheckBox checkBox = (CheckBox) customView.findViewById(R.id.checkbox);
		// The checkbox is shown only for a non-null checkString, but its state is passed to the
		// callback either way, so without a label the callback gets the hidden checkbox's state.
		if (checkString != null) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkString);
			checkBox.setChecked(isChecked);
		}
		settingsDescr.setText(descrStr);
		settingsDescr.setVisibility(View.VISIBLE);
		TextView leftSide = (TextView) customView.findViewById(R.id.leftSide);
		TextView rightSide = (TextView) customView.findViewById(R.id.rightSide);
		leftSide.setText("MIN\n" + min + unitStr);
		rightSide.setText("MAX\n" + max + unitStr);
		curValueToShow.setVisibility(View.VISIBLE);
		discreteSeek.setMin(min);
		discreteSeek.setMax(max);
		discreteSeek.setIndicatorFormatter("%d" + unitStr);
		discreteSeek.setProgress(value);
		curValueToShow.setText(value + unitStr);
		discreteSeek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int newValue, boolean fromUser) {
				curValueToShow.setText(newValue + unitStr);
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
			}
		});

		builder.setView(customView);
		builder.setTitle(titleStr)
				.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only OK reports; the value is read from the slider when the button is
						// pressed, not from the last progress event.
						callback.onValueSet(discreteSeek.getProgress(), checkBox.isChecked());
					}
				})
				.setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		builder.show();
	}

	

	/**
	 * Static forwards to refresh, showStartAgentDialog and showDieselBanDialog for callers that
	 * hold only a fragment reference.
	 */
	public static void refreshStatic(final OptionsFragment opt, final Bundle savedInstanceState) {
		opt.refresh(savedInstanceState);
	}

	public static void showStartAgentDialogStatic(final OptionsFragment opt, final Bundle savedInstanceState) {
		opt.showStartAgentDialog(savedInstanceState);
	}	
	public static void showDieselBanDialogStatic(final OptionsFragment opt, final Bundle savedInstanceState) {
		opt.showDieselBanDialog(savedInstanceState);
	}

	/**
	 * Stored codes 4, 5, 6, 104, 105 and 106 map to rows 1 to 6; any other code preselects row 0.
	 * OK maps back, e.g. row 5 stores 105.
	 */
	public final void showDieselBanDialog(final Bundle savedInstanceState) {
		int dieselBanSetting = AppSettings.euroDiesel;
		int selected;
		if (dieselBanSetting == 4) {
			selected = 1;
		} else if (dieselBanSetting == 5) {
			selected = 2;
		} else if (dieselBanSetting == 6) {
			selected = 3;
		} else if (dieselBanSetting == 104) {
			selected = 4;
		} else if (dieselBanSetting == 105) {
			selected = 5;
		} else if (dieselBanSetting == 106) {
			selected = 6;
		} else {
			selected = 0;
		}
		final AtomicInteger selection = new AtomicInteger(selected);

		AlertDialog.Builder builder = new StyledAlertBuilder(getActivity());
		builder.setTitle(R.string.diesel_ban)
				.setSingleChoiceItems(
						new CharSequence[] { getString(R.string.dont_use_diesel_ban),
								getString(R.string.diesel_euro4),
								getString(R.string.diesel_euro5),
								getString(R.string.diesel_euro6),
								getString(R.string.diesel_euro4_truck),
								getString(R.string.diesel_euro5_truck),
								getString(R.string.diesel_euro6_truck)  }, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selection.set(which);
							}
						})
				.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// With camping or pro access but no toggle on, a non-zero choice
								// is not saved: with secondaryFlag134217728 set the pro dialog
								// opens, otherwise the TourDiesel screen starts.
								if (AppUtils.isCampingOrProAllowed() && !PoibaseApp.instance.isAnyToggleOn()
										&& selection.get() != 0) {
									if (AppSettings.secondaryFlag134217728.get()) {
										AppUtils
												.showProDialog(
														getActivity(),
														PoibaseApp.instance
																.getString(R.string.str_optionsfragment_dieselregistermsg_camping),
														true);
									} else {
										Intent intent = new Intent((BaseActivity)getActivity(), TourDiesel.class);
										startActivity(intent);
									}
								} else {
									if (selection.get() == 0) {
										AppSettings.euroDiesel = 0;
									} else if (selection.get() == 1) {
										AppSettings.euroDiesel = 4;
									} else if (selection.get() == 2) {
										AppSettings.euroDiesel = 5;
									} else if (selection.get() == 3) {
										AppSettings.euroDiesel = 6;
									} else if (selection.get() == 4) {
										AppSettings.euroDiesel = 104;
									} else if (selection.get() == 5) {
										AppSettings.euroDiesel = 105;
									} else if (selection.get() == 6) {
										AppSettings.euroDiesel = 106;
									}
									
									// The new code is saved with the routing settings, then
									// postRefresh rebuilds the list so the route options row shows
									// the new text.
									AppSettings.saveRoutingSettings(getActivity());
									
									postRefresh(OptionsFragment.this, savedInstanceState);
								}
							}
						})
				.setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		builder.show();


	}

	public final void showStartAgentDialog(final Bundle savedInstanceState) {
		// Returns without a dialog while no toggle is on.
		if (!PoibaseApp.instance.isAnyToggleOn()) {
			return;
		}

		String debugMessage = "startagent, selection_background: " + AppSettings.autostartMode + "/" + AppSettings.backgroundMonitoring;	

		int selection_background = 0;
		// Preselected row: autostartMode 3 gives 2; any other non-zero mode gives 1; with mode 0,
		// backgroundMonitoring 0 or 1 gives 0, 2 gives 3 and 3 gives 4; any other value stays 0.
		if (AppSettings.autostartMode == 3) {
			selection_background = 2;
		} else if (AppSettings.autostartMode != 0) {
			selection_background = 1;
		} else if (AppSettings.backgroundMonitoring == 0 || AppSettings.backgroundMonitoring == 1) {
			selection_background = 0;
		} else if (AppSettings.backgroundMonitoring == 2 && AppSettings.autostartMode == 0) {
			selection_background = 3;
		} else if (AppSettings.backgroundMonitoring == 3) {
			selection_background = 4;
		}

		final AtomicInteger selection = new AtomicInteger(selection_background);

		final AtomicBoolean checked = new AtomicBoolean(AppSettings.askBackgroundOnLeave.get());

		View checkboxView = View.inflate(getActivity(), R.layout.checkbox, null);
		final CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
		// The checkbox state is copied into an AtomicBoolean so the OK handler can read it.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked.set(isChecked);
			}

		});

		checkBox.setText(R.string.ask_on_exitbutton);
		checkBox.setChecked(AppSettings.askBackgroundOnLeave.get());
		// nur wenn "per Bluetooth" ausgewählt war, dann auch verfügbar!
		if (AppSettings.autostartMode != 3) {
			checkBox.setEnabled(false);
		}

		StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
		builder.setTitle(R.string.background_monitoring_options)
				.setSingleChoiceItems(
						new CharSequence[] {
								PoibaseApp.instance.getString(R.string.str_optionsfragment_ask),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnonstartagent),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnonbluetoothconnection),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnoff),
								PoibaseApp.instance.getString(R.string.str_optionsfragment_turnonfromstart)
								 },
						selection_background, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selection.set(which);
								if (which == 2) {
									checkBox.setEnabled(true);
								} else {
									checkBox.setEnabled(false);
								}
							}
						}).setView(checkboxView)
				.setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							// Each row sets the mode pair, e.g. row 2 sets backgroundMonitoring 2,
							// autostartMode 3 and autostartType 0; rows 0, 3 and 4 leave
							// autostartType as it was.
							public void onClick(DialogInterface dialog, int id) {
								if (selection.get() == 0) {
									AppSettings.backgroundMonitoring = 0;
									AppSettings.autostartMode = 0;
								} else if (selection.get() == 1) {
									AppSettings.backgroundMonitoring = 2;
									AppSettings.autostartMode = 1;
									AppSettings.autostartType = 0;
								} else if (selection.get() == 2) {
									AppSettings.backgroundMonitoring = 2;
									AppSettings.autostartMode = 3;
									AppSettings.autostartType = 0;
								} else if (selection.get() == 3) {
									AppSettings.backgroundMonitoring = 2;
									AppSettings.autostartMode = 0;
								} else if (selection.get() == 4) {
									AppSettings.backgroundMonitoring = 3;
									AppSettings.autostartMode = 0;
								}

								// The ask-on-leave flag is saved before the activity check; if the
								// activity is gone the changed values stay only in memory, and
								// neither preferences nor autostart are updated.
								AppSettings.askBackgroundOnLeave.set(checked.get(), SaveMode.SET_AND_SAVE);

								Activity a = getActivity();
								if (a == null) {
									return;
								}
								AppSettings.saveBackgroundMonitoring(a);

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);

								// Mode and type are also written to their own preference keys
								// before the list is rebuilt and autostart is updated with the new
								// values.
								prefs.edit().putInt("key_autostart_mode", AppSettings.autostartMode).apply();

								prefs.edit().putInt("key_autostart_type", AppSettings.autostartType).apply();
								
								OptionsFragment.postRefresh(OptionsFragment.this, savedInstanceState);

								ActivityRecognitionIntentService.updateAutostart(null, a);
							}
						})
				.setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		builder.show();

	}



	public static void postRefresh(final OptionsFragment fragment, final Bundle savedInstanceState) {
		// Posts an ActivityCreatedRunnable for the fragment on the UI thread; a detached fragment
		// is skipped without any message.
		final BaseActivity activity = (BaseActivity) fragment.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new ActivityCreatedRunnable(fragment, savedInstanceState));
		}
	}

	/**
	 * Hides the loading dialog, then runs onActivityCreated again on the UI thread. A null bundle
	 * also sets requestCode to 0, so a selection result handled at the top of onActivityCreated is
	 * not applied a second time.
	 */
	public final void refresh(final Bundle savedInstanceState) {
		final BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) {
			if (savedInstanceState == null) {
				// Marker entfernen
				Intent intent = getActivity().getIntent();
				intent.putExtra("requestCode", 0);	
				activity.setIntent(intent);
			}

			activity.showLoadingDialog(false);		
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onActivityCreated(savedInstanceState);
				}
			});
		}

	}


	/**
	 * OPERATION_SUCCESSFUL and NO_UPDATE_TO_PERFORM pass silently. Four codes get their own
	 * message, and any other code a general one with the enum name appended.
	 */
	public final void showMapError(MapLoader.ResultCode resultCode) {
		if (resultCode != MapLoader.ResultCode.OPERATION_SUCCESSFUL && resultCode != MapLoader.ResultCode.NO_UPDATE_TO_PERFORM) {
			if (resultCode == MapLoader.ResultCode.NO_CONNECTIVITY) {
				AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.no_connectivity_map_server));
			} else if (resultCode == MapLoader.ResultCode.NOT_ENOUGH_DISK_SPACE) {
				AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.err_not_enough_space));
			} else if (resultCode == MapLoader.ResultCode.SERVER_NOT_RESPONDING) {
				AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.err_mapserver_not_answering));
			} else if (resultCode == MapLoader.ResultCode.OPERATION_BUSY) {
				AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.err_map_blocked_other_activity));
			} else {
				AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.err_map_action) + resultCode.name() + ")");
			}

			// Any failing code clears selectedIds, which stops the pending removal and install
			// chain.
			selectedIds = null;
		}
	}


}
