/*
 * Builds a quick menu of localized labels, shows it in a styled dialog, and dispatches the chosen
 * entry by comparing its text against the same string resources. The dispatch texts must therefore
 * match exactly how the list built them, including the Html.fromHtml conversion of the fuel
 * entries. The entries are always address search, fuel sort or refuel planning, street/satellite
 * and day/night. Category filter, online/offline, clear route and traffic info are added only
 * under their conditions. Every action works on mapController's map and activity reference.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;
import app.settings.range.SpritSortSetting;
import poi.filter.CategoryFilter;

import campingplus.poibase.de.R;

import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.search.Request;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.Controls.LockableButtonOfflineToggle;

import java.util.ArrayList;

public class QuickMenuClickListener implements View.OnClickListener {
	final public MapController mapController;
	public QuickMenuClickListener(MapController mapController) {
		this.mapController = mapController;
	}
	@Override
	public void onClick(View v) {
		ArrayList<String> list;
		final CategoryFilter filter = PoibaseApp.instance.getPoiUpdater().getCache();
		// needsLoading picks the clear-filter label and otherwise the set-filter label. Both
		// labels open the same filter dialog.
		boolean needsLoading = filter != null && filter.needsLoading();
		final String filterTxt = needsLoading == true ? PoibaseApp.instance.getString(R.string.quickmenu_clearfilter) : PoibaseApp.instance.getString(R.string.quickmenu_setfilter);
		final AlertDialog.Builder builder = new StyledAlertBuilder(mapController.activityRef.get());

		// Base order is find address, street/satellite, day/night. The fuel entry is then inserted
		// at index 1, giving for example [find address, fuel, street/satellite, day/night].
		list = new ArrayList<String>() {
			{
				add(PoibaseApp.instance.getString(R.string.quickmenu_findaddress));
				add(PoibaseApp.instance.getString(R.string.quickmenu_streetsat));
				add(PoibaseApp.instance.getString(R.string.quickmenu_daynight));
			}
		};

		// Without a chosen fuel sort the user is asked to pick one, otherwise refuel planning is offered.
		if (SpritSortSetting.SpritSortSettingHolder.instance.getValue() == 0
			|| SpritSortSetting.SpritSortSettingHolder.instance.getValue() == 4) {
			// toString() on the fromHtml result drops markup, and the refuel branch at dispatch
			// compares against that same plain text.
			list.add(1, Html.fromHtml(PoibaseApp.instance.getString(R.string.select_sprit_sort)).toString());
		} else {
			list.add(1, Html.fromHtml(PoibaseApp.instance.getString(R.string.btn_plan_refuel)).toString());
		}
		
		if (AccessRules.isBasicAllowed()) {
			list.add(filterTxt);
		}
		// && binds tighter than ||, so the entry appears when neither camping/pro nor version
		// eight applies, or when export is allowed, or when offline access is on.
		if (!AppUtils.isCampingOrProAllowed() && !AppUtils.isVersionCodeEight() || AccessRules.isExportAllowed() || AppUtils.isOfflineAccess()) {
			list.add(PoibaseApp.instance.getString(R.string.quickmenu_onlineoffline));
		}
		if (RouteManager.currentRoute != null) {
			list.add(PoibaseApp.instance.getString(R.string.quickmenu_clearroute));
		}
		if (AppUtils.isOfflineAccess()) {
			list.add(PoibaseApp.instance.getString(R.string.quickmenu_trafficinfo));
			
		}
		builder.setTitle(PoibaseApp.instance.getString(R.string.quickmenu)).setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {

			
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// compareTo(...) == 0 is exact string equality. If two resources had the same
				// text, the first matching branch would handle both.
				if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_findaddress)) == 0) {
					final EditText text = new EditText(mapController.activityRef.get());
					text.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
					text.setHint("Musterstr. 1, Berlin (" + PoibaseApp.instance.getString(R.string.quickmenu_findaddress) + " 52.52000,13.40500)");
					text.setHintTextColor(Color.argb(64, 0, 0, 0));
					text.setLines(2);
					
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mapController.activityRef.get(), R.style.myDialog);
					builder.setView(text);
					builder.setTitle(PoibaseApp.instance.getString(R.string.quickmenu_findaddress));
					builder.setPositiveButton(PoibaseApp.instance.getString(R.string.strSearch), null);
					builder.setNegativeButton(android.R.string.cancel, null);
					final androidx.appcompat.app.AlertDialog dialog2 = builder.create();
					dialog2.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {
							// The listener is attached to the button itself so an empty input keeps the dialog open.
							Button b = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
							b.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String searchtext = text.getText().toString();
									if (searchtext.length() == 0) {
										AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.please_fillin_address));
									} else {
										// The dialog is handed to startSearch rather than
										// dismissed here, so after a search starts it is up to
										// startSearch whether the dialog closes.
										mapController.startSearch(searchtext, dialog2, Request.Connectivity.DEFAULT);
									}
								}

							});
						}

					});
					dialog2.show();
					// Called after show(), once the dialog window exists, to stretch it to full
					// width.
					dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// The 200 ms delay gives the just-shown dialog time to appear before focus and
					// the soft keyboard are requested.
					text.postDelayed(new Runnable() {

						
						@Override
						public void run() {
							InputMethodManager mgr = (InputMethodManager) mapController.activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(text, 0);
							text.requestFocus();
						}
					}, 200);
				}
				else if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_streetsat)) == 0) {
					// Nothing happens when the map holder is not active.
					if (mapController.isActive(mapController.mapHolder)) {
						String colorScheme = mapController.mapHolder.map.getMapScheme();
						// Any scheme other than "satellite.day" switches to satellite. From
						// satellite, the map center is passed as a Location to updateMapScheme
						// instead of setting a fixed scheme.
						if (colorScheme.compareToIgnoreCase("satellite.day") != 0) {
							mapController.mapHolder.map.setMapScheme("satellite.day");
						} else {
							Location location = new Location("mapScheme");
							location.setLongitude(mapController.mapHolder.map.getCenter().getLongitude());
							location.setLatitude(mapController.mapHolder.map.getCenter().getLatitude());
							mapController.updateMapScheme(location);
						}
					}

				} else if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_daynight)) == 0) {
					String colorScheme = mapController.mapHolder.map.getMapScheme();
					// Only exactly "normal.day" switches to night and saves 2. Any other scheme,
					// satellite included, switches to "normal.day" and saves 1.
					if (colorScheme.compareTo("normal.day") == 0) {
						AppSettings.saveMapScheme(mapController.activityRef.get(), 2);
						mapController.mapHolder.map.setMapScheme("normal.night");
	
					} else {
						AppSettings.saveMapScheme(mapController.activityRef.get(), 1);
						mapController.mapHolder.map.setMapScheme("normal.day");
	
					}
				} else {
					if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_setfilter)) == 0 || list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_clearfilter)) == 0) {
						MapController.showCategoryFilterDialog(mapController);
					} else if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_onlineoffline)) == 0) {
						// Simulates a click on the offline toggle button so that its own listener
						// does the switching. If the button is not found, nothing happens.
						LockableButtonOfflineToggle button = (LockableButtonOfflineToggle) MapController.findViewOf(mapController.activityRef.get(), R.id.offline_button);
						if (button != null) {
							button.callOnClick();
						}
					} else if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_clearroute)) == 0) {
						MapRoute route = RouteManager.currentRoute;
						if (route != null) {
							// The route overlay is removed from the map before navigation is
							// stopped.
							mapController.mapHolder.map.removeMapObject(route);
						}
						GpsStatus.stopNavigation(true);
					}
					else if (list.get(which).compareTo(PoibaseApp.instance.getString(R.string.quickmenu_trafficinfo)) == 0) {
						if (mapController.mapHolder.map.isTrafficInfoVisible() == false) {
							mapController.mapHolder.map.setTrafficInfoVisible(true);
							// Turning traffic on also limits the traffic layer to high-severity
							// events.
							mapController.mapHolder.map.getMapTrafficLayer().setDisplayFilter(TrafficEvent.Severity.HIGH);
						} else {
							mapController.mapHolder.map.setTrafficInfoVisible(false);
						}
						// The saved setting is read back from the map's resulting state, and the
						// toast reports that saved value.
						AppSettings.showTraffic.set(mapController.mapHolder.map.isTrafficInfoVisible(), AppSettings.SaveMode.SET_AND_SAVE);

						String state;
						if (AppSettings.showTraffic.get()) {
							state = PoibaseApp.instance.getString(R.string.str_turn_on);
						} else {
							state = PoibaseApp.instance.getString(R.string.str_turn_off);
						}
						Toast.makeText(mapController.activityRef.get(), PoibaseApp.instance.getString(R.string.trafficinfos) + ": " + state,Toast.LENGTH_LONG).show();
					} else {
						// Both fuel labels lead here. The final argument is true only when the
						// sort is neither 0 nor 4, which is exactly when the refuel-planning label
						// was the one shown.
						if ( (list.get(which).compareTo(Html.fromHtml(PoibaseApp.instance.getString(R.string.btn_plan_refuel)).toString()) == 0) 
							|| (list.get(which).compareTo(Html.fromHtml(PoibaseApp.instance.getString(R.string.select_sprit_sort)).toString()) == 0)) {
							if (mapController.activityRef.get() != null && !mapController.activityRef.get().isFinishing()) {
								if (mapController.activityRef.get() instanceof BaseActivity) {
									((BaseActivity) mapController.activityRef.get()).onPetrolButtonPressed(null, mapController, 
										SpritSortSetting.SpritSortSettingHolder.instance.getValue() != 0 
											&& SpritSortSetting.SpritSortSettingHolder.instance.getValue() != 4);
								}
							}
							
						}
					}
				}
			}

		});

		// When the activity is gone or finishing, no menu is shown.
		if (mapController.activityRef.get() != null && !mapController.activityRef.get().isFinishing()) {
			builder.create();
			builder.show();
		}
	}
}
