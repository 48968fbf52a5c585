/*
 * Runs the search form beside the map: a radius slider, toggles for category selection and
 * pharmacies, a button that picks a camping place type, and an optional online/offline switch. The
 * host activity must implement SearchFormFragmentCallbacks; the fragment reports user actions to
 * it and reads or stores the map, search location, radius circle and centre marker through it.
 * Category choices live in the static selections field, which the handlers reset or extend and
 * pass to child activities. The child activities report back through onActivityResult, and the
 * shared CampingFilters.state list type controls which buttons are visible.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapCircle;
import com.here.android.mpa.mapping.MapMarker;

import app.util.DebugLog;
import app.camping.FilterItem;
import app.camping.CampingFilters;
import app.camping.CampingFilters.PlaceType;
import app.camping.CampingFilters.RatingStore;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.FallbackPosition;
import app.destinations.GeoUtils;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;
import app.poi.model.OfflinePois;
import app.settings.online.OnlineOfflineSettings;
import poi.filter.CategoryFilter;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.campinginfo.RecyclerViewActivity;
import de.calrenix.poibase.gui.SelectOvActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchFormFragment extends Fragment {
	/**
	 * Static, so one instance is shared by every fragment instance and survives the fragment being
	 * recreated. It is replaced, not just cleared, whenever a handler starts a fresh selection.
	 */
	public static CategoryFilter selections;
	/**
	 * Assigned at the end of onCreateView; refreshCampingButtons, setCampingButtonState,
	 * zoomToRadius and onResume read it, so they must run after the view exists.
	 */
	public View rootView;

	/**
	 * The host activity keeps the map and its overlay objects, so the fragment can remove and
	 * replace them without owning them.
	 */
	public interface SearchFormFragmentCallbacks {
		void onFormReady();

		void onSearchSubmitted();

		void onCurrentLocationRequested();

		void onDeleteRouteRequested();

		/**
		 * Zero means no radius limit; the slider sends it at its maximum position.
		 */
		void setSearchRadius(int meters);

		FallbackPosition getSearchLocation();

		MapCircle getRadiusCircle();

		MapMarker getCenterMarker();

		Map getMap();

		void setRadiusCircle(final MapCircle radiusCircle);

		void setCenterMarker(final MapMarker centerMarker);

	}

	/**
	 * Set in onAttach from the host activity.
	 */
	public SearchFormFragmentCallbacks callbacks;
	public static void launchRecyclerViewOf(SearchFormFragment s, int placeType) {s.startRecyclerView(placeType);}
	public CategoryFilter getSelections() {return selections;}
	/**
	 * Removes the circle and the marker from the map but leaves the references stored in the host;
	 * zoomToRadius calls this before adding new ones.
	 */
	public void clearMapObjects() {
		if( callbacks != null && callbacks.getMap() != null )
		{
			if( callbacks.getRadiusCircle() != null )
				callbacks.getMap().removeMapObject(callbacks.getRadiusCircle());
			if( callbacks.getCenterMarker() != null )
				callbacks.getMap().removeMapObject(callbacks.getCenterMarker());
		}
	}

	/**
	 * Decides button visibility in order of precedence: a checked category toggle wins, then an
	 * active camping list type, then the pharmacy toggle, and last the licence checks.
	 */
	public final void refreshCampingButtons()
	{
		final Button campingButton = (Button) rootView.findViewById(R.id.camping_info);
		final ToggleButton pharmacyButton = (ToggleButton) rootView.findViewById(R.id.pharmacies);
		final Button editCatsButton = (Button) rootView.findViewById(R.id.edit_selection);
		final ToggleButton selectCatsButton = (ToggleButton) rootView.findViewById(R.id.select_categories);

		// Category mode hides pharmacy and camping and shows the edit button for the category
		// selection.
		if( selectCatsButton.isChecked() )
		{
			// Zeige Kategorien Edit Button
			pharmacyButton.setChecked(false);
			pharmacyButton.setVisibility(View.GONE);
			editCatsButton.setVisibility(View.VISIBLE);
			campingButton.setVisibility(View.GONE);
			selectCatsButton.setVisibility(View.VISIBLE);
		}
		else if(CampingFilters.state.listType != PlaceType.NOTHING )
		{
			// A camping list type is active, so the pharmacy and category toggles are switched off
			// and hidden, leaving camping and edit.
			pharmacyButton.setChecked(false);
			pharmacyButton.setVisibility(View.GONE);
			selectCatsButton.setChecked(false);
			selectCatsButton.setVisibility(View.GONE);
			// Zeige Edit Button
			editCatsButton.setVisibility(View.VISIBLE);
			campingButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// Pharmacy mode only turns the category toggle off here; visibilities stay as they
			// are.
			if( pharmacyButton.isChecked() )
			{
				selectCatsButton.setChecked(false);
			}
			else
			{
				// Neither toggle is on: version code eight shows only the category toggle, users
				// without camping/pro rights see all three, and camping/pro users see only the
				// camping button.
				if (AppUtils.isVersionCodeEight())
				{
					pharmacyButton.setVisibility(View.GONE);
					campingButton.setVisibility(View.GONE);
					selectCatsButton.setVisibility(View.VISIBLE);
				}
				else if (!AppUtils.isCampingOrProAllowed())
				{
					pharmacyButton.setVisibility(View.VISIBLE);
					selectCatsButton.setVisibility(View.VISIBLE);
					campingButton.setVisibility(View.VISIBLE);
				}
				else
				{
					pharmacyButton.setVisibility(View.GONE);
					selectCatsButton.setVisibility(View.GONE);
					campingButton.setVisibility(View.VISIBLE);
				}
				editCatsButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (callbacks != null) {
			callbacks.onFormReady();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logWithValue("onActivityResult: ", requestCode);
		// Same request code that startRecyclerView uses, so this runs when the camping list
		// activity returns.
		if (requestCode == 207) {
			if (AppUtils.isCampingOrProAllowed() && PoibaseApp.instance.getPoiUpdater().getMapState() != null) {
				CategoryFilter cf;
				if (PoibaseApp.instance.getPoiUpdater().getCache() != null) {
					cf = PoibaseApp.instance.getPoiUpdater().getCache();
				} else {
					cf = new CategoryFilter();
					PoibaseApp.instance.getPoiUpdater().categoryFilter = cf;
				}
				// The selection filter is reused or created in the cache first. It is then cleared
				// and filled again from the camping filter state by the map controller, so the cache and
				// the filter state stay in step.
				cf.clear();
				PoibaseApp.instance.getPoiUpdater().getMapState().applyFilterSelections(cf);
			}

			// With a minimum star rating set, the selection is rebuilt from scratch: each camping
			// rating with at least that many stars is selected. For example, a progress of 3
			// selects the ratings with 3, 4 or 5 stars.
			FilterItem fi = CampingFilters.INSTANCE.getMinCategoryFilter();
			if (fi != null) {
				selections.clear();
				for (RatingStore.RatingEntry r : CampingFilters.ratingStore.campingRatings) {
					if (r.stars.intValue() >= fi.progress) {
						DebugLog.debug("Sterne selektiert: ").append(r.id)
								.toString();
						selections.setSelected(r.id.intValue(), true);
					}
				}
			}

			// Filters are saved only while a camping list type is active for camping/pro users.
			if (AppUtils.isCampingOrProAllowed() &&
					CampingFilters.state.listType != PlaceType.NOTHING) {
				CampingFilters.state.saveFilters();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SearchFormFragmentCallbacks)) {
			throw new ClassCastException(activity.toString() + " must " +
					"" +
					"" +
					"implemenet SearchFormFragment.SearchFormFragmentCallbacks");
		}

		this.callbacks = (SearchFormFragmentCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Merges the selection passed in the activity intent into the static field before the view
		// is built.
		selections = SelectOvActivity.loadSelections(selections, getActivity().getIntent(), true);
		// On version code eight an empty selection is replaced by default selections so the first
		// search has categories.
		if (selections.isEmpty() && AppUtils.isVersionCodeEight())
		{
			// default selections must be set
			selections = MapController.buildDefaultSelections();
		}

		View view = inflater.inflate(R.layout.searchform_fragment, container,
		                             false);

		Button button = (Button) view.findViewById(R.id.currentlocation);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbacks != null) {
					callbacks.onCurrentLocationRequested();
				}
			}
		});

		Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbacks != null) {
					callbacks.onSearchSubmitted();
				}
			}
		});

		Button btnDeleteRoute = (Button) view.findViewById(R.id.btnDeleteRoute);
		btnDeleteRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops navigation, hides the button itself and lets the host drop the route;
				// onResume shows it again only while a route exists.
				GpsStatus.stopNavigation(true);
				v.setVisibility(View.GONE);
				callbacks.onDeleteRouteRequested();
			}
		});

		final SeekBar radiusBar      = (SeekBar) view.findViewById(R.id.radius_selection);
		final TextView radiusText = (TextView) view.findViewById(R.id.radius_selection_txt);
		// Camping/pro users start with a 20km preset. The listener is attached below, so
		// setProgress here does not fire it; the label and the radius are set directly instead.
		if (AppUtils.isCampingOrProAllowed())
		{
			radiusBar.setProgress(151);
			radiusText.setText("20km");
			this.callbacks.setSearchRadius(20*1000);
		}

		if( radiusBar != null ) {
			radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				synchronized public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
					// The maximum position means no limit: it shows the "all" label and sends
					// radius 0.
					if( progress >= radiusBar.getMax() ) {
						radiusText.setText(PoibaseApp.instance.getString(R.string.str_all));
						callbacks.setSearchRadius(0);
					} else {
						double km = 0.0d;
						// Example: progress 25 gives 0.5 km, then 500 m, shown as "500m"; progress
						// 0 gives 0 m, which is raised to the 10 m floor below.
						if (progress <= 100) {
							km = ((double) progress / 50.0d);
						} else if (progress <= 150) {

							// bei Stufe 100 => 2km
							// bei Stufe 150 => 17km
							km = 2.0d + (((double) (progress - 100) / 10.0d) * 3.0d);
						} else {
							// Example: progress 160 gives 17 + 10·4 = 57 km, shown as "57km".
							km = 17.0d + ((double) (progress - 150) * 4.0d);
						}

						// Converts to whole metres, truncating; the lower bound keeps the radius
						// from reaching 0, since 0 is reserved for "all".
						int result = (int) (km * 1000d);
						if (result < 10)
							result = 10;

						// Label format: whole kilometres from 10 km, one rounded decimal from 1 km
						// (progress 120 gives 8 km, shown as "8.0km"), and metres below that.
						// zoomToRadius parses these exact formats back.
						if (km >= 10.0d) {
							radiusText.setText((int) km + "km");
						} else if (km >= 1.0d) {
							BigDecimal bigDecimal = new BigDecimal(km).setScale(1, RoundingMode.HALF_UP);
							double x = bigDecimal.doubleValue();
							radiusText.setText(x + "km");
						} else {
							radiusText.setText(result + "m");
						}
						callbacks.setSearchRadius(result);
					}
					zoomToRadius();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		ToggleButton categoriesToggle = (ToggleButton) view.findViewById(R.id.select_categories);
		if( categoriesToggle != null ) {
			// The toggle starts checked only when categories are chosen and no camping list type
			// is active.
			if (!selections.isEmpty() && CampingFilters.state.listType == PlaceType.NOTHING) {
				categoriesToggle.setChecked(true);
			} else {
				categoriesToggle.setChecked(false);
			}
		}

		rootView = view;
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.debug("onResume.. ").append(getActivity().getIntent() != null)
				.toString();
		// When a minimum category filter exists, the rating-based selection built in
		// onActivityResult is kept and not overwritten from the intent.
		if( CampingFilters.INSTANCE.getMinCategoryFilter() == null )
			selections = SelectOvActivity.loadSelections(selections, getActivity().getIntent(), true);

		Button btnDeleteRoute = (Button) rootView.findViewById(R.id.btnDeleteRoute);
		if (RouteManager.currentRoute == null) {
			btnDeleteRoute.setVisibility(View.GONE);
		} else {
			btnDeleteRoute.setVisibility(View.VISIBLE);
		}

		final EditText       poiNameEdit    = rootView.findViewById(R.id.editPoiName);
		final ToggleButton   selectOvButton = rootView.findViewById(R.id.select_categories);
		final Button         campingButton  = rootView.findViewById(R.id.camping_info);
		final ToggleButton  pharmacyButton  = rootView.findViewById(R.id.pharmacies);
		final Button editCatsButton         = (Button) rootView.findViewById(R.id.edit_selection);
		// Camping/pro users never see the category or pharmacy toggles; for the others, the toggle
		// state is derived as in onCreateView.
		if( AppUtils.isCampingOrProAllowed() )
		{
			pharmacyButton.setVisibility(View.GONE);
			selectOvButton.setVisibility(View.GONE);
			selectOvButton.setChecked(false);
		}
		else if (!selections.isEmpty() && CampingFilters.state.listType == PlaceType.NOTHING) {
			selectOvButton.setChecked(true);
		}
		else {
			selectOvButton.setChecked(false);
		}

		// Edit reopens whichever editor is active: it re-runs the category toggle's click handler,
		// which stays checked and opens the category picker, or it opens the camping list for the
		// current type ordinal.
		editCatsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( selectOvButton.isChecked() )
				{
					selectOvButton.callOnClick();
				} else if (CampingFilters.state.listType != PlaceType.NOTHING)
				{
					launchRecyclerViewOf(SearchFormFragment.this, CampingFilters.state.listType.ordinal());
				}
			}
		});

		// Without a camping list type any extra camping filters are discarded, so the count below
		// is then only non-zero for camping/pro users.
		if (CampingFilters.state.listType == PlaceType.NOTHING) {
			CampingFilters.INSTANCE.filters.clear();
		}

		if( AppUtils.isCampingOrProAllowed() ||
				CampingFilters.state.listType != PlaceType.NOTHING )
		{
			// Counts enabled extra filters for the toast. The button background changes only for
			// camping/pro users.
			int activeFilters = 0;
			for (FilterItem filter : CampingFilters.INSTANCE.filters) {
				if (filter.enabled) {
					activeFilters++;
				}
			}
			int background;
			if (activeFilters > 0) {
				background = R.drawable.btn_selectcat_off_search_on;
				Toast.makeText(getActivity(), getString(R.string.additional_filter_set) + ": " + activeFilters, Toast.LENGTH_LONG).show();
			} else {
				background = R.drawable.btn_selectcat_off_search;
				Toast.makeText(getActivity(), R.string.no_additional_filter, Toast.LENGTH_LONG).show();
			}
			if (AppUtils.isCampingOrProAllowed()) {
				editCatsButton.setBackground(ContextCompat.getDrawable(getActivity(), background));
			}
		}

		setCampingButtonState(CampingFilters.state.listType);

		refreshCampingButtons();

		// Pharmacy mode turns the name field read-only. Its key listener is parked in the view tag
		// and the text is replaced, the camping type is reset and the category selection is
		// emptied.
		pharmacyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Pharmacies need online data, so with offline POIs enabled the toggle is forced
				// back off.
				if( OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() ) {
					AppUtils.showInfoDialog(getActivity(),getString(R.string.emergeny_pharmacies_only_online));
					pharmacyButton.setChecked(false);
				}
				else {
					EditText poiNameView = rootView.findViewById(R.id.editPoiName);
					if (isChecked) {
						pharmacyButton.setChecked(true);
						poiNameView.setTag(poiNameView.getKeyListener());
						poiNameView.setKeyListener(null);
						poiNameView.setText(R.string.pharmacies_and_emergencies);
						setCampingButtonState(PlaceType.NOTHING);
						selections = new CategoryFilter();
					} else {
						// Restores typing from the key listener saved in the tag, if one was
						// saved.
						pharmacyButton.setChecked(false);
						poiNameView.setText("");
						if (poiNameView.getTag() != null)
							poiNameView.setKeyListener((KeyListener) poiNameView.getTag());
					}
				}
			}
		});

		if (selectOvButton != null)
		{
			// refreshCampingButtons runs first so visibility follows the new checked state.
			// Checking opens the category picker with the current selection; unchecking starts an
			// empty selection.
			selectOvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshCampingButtons();

					if (selectOvButton.isChecked()) {
						Intent intent = new Intent(getActivity(),
								SelectOvActivity.class);
						intent.putExtra("groupParam", "");
						intent.putExtra("selections", selections);
						startActivityForResult(intent, 199);
					} else {
						selections = new CategoryFilter();
					}
				}
			});
		}

		if (campingButton != null) {
			final Button finalCampingButton = campingButton;
			// With no camping type active, this asks which type to search; with a type active, or
			// with offline data missing, it resets to "all".
			campingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editPoiName = rootView.findViewById(R.id.editPoiName);
					boolean showDialog = CampingFilters.state.listType == PlaceType.NOTHING;

					// Offline mode without downloaded camping data shows a message and takes the
					// reset path instead of the dialog.
					if( OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() && !OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO) )
					{
						AppUtils.showMessageAsync(getString(R.string.camping_offline_data_needs_download));
						showDialog = false;
					}

					refreshCampingButtons();
					if (showDialog) {
						// Holds the dialog choice as a final, mutable value that both dialog
						// listeners can read; it starts at 0, matching the preselected first item.
						final AtomicInteger selectedIndex = new AtomicInteger(0);
						final PlaceType campingPlace    = PlaceType.Campingplaetze;
						final String    sCountCamping;
						final String    sCountPitches;
						final String    sCountMarkets;

						// Camping/pro users see a summary in parentheses after each item, taken
						// from the filter state; others see no counts.
						if( AppUtils.isCampingOrProAllowed() )
						{
							sCountCamping = DebugLog.debug("(").append(CampingFilters.state.buildSummary(campingPlace,false)).append(")").toString();
							sCountPitches = DebugLog.debug("(").append(CampingFilters.state.buildSummary(PlaceType.Stellplaetze,false)).append(")").toString();
							sCountMarkets = DebugLog.debug("(").append(CampingFilters.state.buildSummary(PlaceType.CaravanMarkt,false)).append(")").toString();
						}
						else
						{
							sCountCamping = "";
							sCountPitches = "";
							sCountMarkets = "";
						}

						// The three items must stay in the order of the first three PlaceType
						// constants, because the chosen index is used both as
						// PlaceType.values()[index] and as the list type passed to
						// startRecyclerView.
						AlertDialog.Builder builder = new StyledAlertBuilder(getActivity());
						builder.setTitle(R.string.searchfilter).
								setSingleChoiceItems(new CharSequence[]{
								getString(R.string.campingplaces) + " " + sCountCamping,
								getString(R.string.pitches) + " " + sCountPitches,
								getString(R.string.caravan_markets) + " " + sCountMarkets},
										0,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												selectedIndex.set(which);
											}
										}).
								setPositiveButton(PoibaseApp.instance.getString(R.string.campingToFilters),
												new DialogInterface.OnClickListener() {
													public void onClick(final DialogInterface dialog, int id) {
														// Users without camping/pro rights always start the
														// chosen type with no extra filters.
														if( !AppUtils.isCampingOrProAllowed() )
															CampingFilters.INSTANCE.filters.clear();
														// Sets the list type before loading filters and
														// opening the list, so both see the new type.
														applyCampingFilterOf(SearchFormFragment.this, PlaceType.values()[selectedIndex.get()]);
														if( AppUtils.isCampingOrProAllowed() ) {
															CampingFilters.state.loadFilters(false);
														}
														startRecyclerView(selectedIndex.get());
														if( selectedIndex.get() == 0 )
															Toast.makeText(getActivity(), getString(R.string.searchfilter) + ": " + getString(R.string.campingplaces) + " " + sCountCamping, Toast.LENGTH_LONG).show();
														else if( selectedIndex.get() == 1 )
															Toast.makeText(getActivity(), getString(R.string.searchfilter) + ": " + getString(R.string.pitches) + " " + sCountPitches, Toast.LENGTH_LONG).show();
														else if( selectedIndex.get() == 2 )
															Toast.makeText(getActivity(), getString(R.string.searchfilter) + ": " + getString(R.string.caravan_markets) + " " + sCountMarkets, Toast.LENGTH_LONG).show();
														PlaceType.values()[selectedIndex.get()].name();
													}
												}).
								setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
													   new DialogInterface.OnClickListener() {
														   public void onClick(final DialogInterface dialog, int id) {
															   // Cancel sets a type and then clicks the camping
															   // button; because a type is now active, that click
															   // takes the reset path and ends with the list type
															   // NOTHING and the "all" toast.
															   applyCampingFilterOf(SearchFormFragment.this, PlaceType.Stellplaetze);
															   finalCampingButton.callOnClick();
															   Toast.makeText(getActivity(), getString(R.string.searchfilter) + ": " + getString(R.string.all).toUpperCase(), Toast.LENGTH_LONG).show();
														   }
													   });
						builder.show();
					}
					else {
						// Reset path: no camping type and an empty selection; camping/pro users
						// also get a fresh filter in the POI updater.
						setCampingButtonState(PlaceType.NOTHING);
						selections = new CategoryFilter();
						Toast.makeText(getActivity(), getString(R.string.searchfilter) + ": " + getString(R.string.all).toUpperCase(), Toast.LENGTH_LONG).show();
						if( AppUtils.isCampingOrProAllowed() )
						{
							CategoryFilter selFilter = new CategoryFilter();
							PoibaseApp.instance.getPoiUpdater().categoryFilter = selFilter;
							CampingFilters.state.setListType(PlaceType.NOTHING);
						}
					}
				}
			});
		}

		// Tapping the read-only name field leaves pharmacy mode and gives back the saved key
		// listener.
		poiNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if( pharmacyButton.isChecked() )
				{
					pharmacyButton.setChecked(false);
					if( poiNameEdit.getTag() != null )
						poiNameEdit.setKeyListener((KeyListener) poiNameEdit.getTag());
				}
			}
		});

		// The Done action clears focus and hides the keyboard, consuming the event; other actions
		// fall through to default handling.
		poiNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					v.clearFocus();
					InputMethodManager imm =
							(InputMethodManager) SearchFormFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});


		// Shown only when export is allowed.
		if( AccessRules.isExportAllowed() )
		{
			final ToggleButton offlineButton = rootView.findViewById(R.id.offline_button);
			offlineButton.setVisibility(View.VISIBLE);
			// The listener is removed before the checked state is synced to the offline setting,
			// so the sync does not fire the handler.
			offlineButton.setOnCheckedChangeListener(null);
			offlineButton.setChecked(OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled());
			offlineButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// With any offline data present the map switches mode at once; otherwise
					// offline pro users are offered a download, and everyone else has the toggle
					// reverted.
					if( OfflinePois.hasData( OfflinePois.DownloadMode.POIS ) || OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO) )
					{
						MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), isChecked, isChecked, true);
					}
					else if (AppUtils.hasOfflinePro()) {
						final ConfirmDialog dialog = new ConfirmDialog(getActivity(),
								getString(R.string.str_optionsfragment_downloadofflinecampingnow),
								ConfirmDialog.DialogButtons.twoButtons);
						dialog.positiveText = getString(R.string.str_optionsfragment_downloadnow);
						dialog.negativeText = getString(R.string.cancel);
						dialog.listener = new ConfirmDialog.ConfirmListener() {
							@Override
							public void onPositive(Boolean result) {
								if( getActivity() != null )
									((BaseActivity)getActivity()).showLoadingDialog(true);
								// Downloads on a worker thread and hides the loading dialog
								// afterwards; the map switches mode only once the data for this
								// user is present.
								final Thread t = new Thread()
								{
									@Override
									public void run() {
										OfflinePois.loadOffline(getActivity(), OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.CAMPINGINFO);
										if( getActivity() != null )
											((BaseActivity)getActivity()).showLoadingDialog(false);
										if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER)) {
											MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), isChecked, null, false);
										}
									}
								};
								t.start();
							}

							@Override
							public void onNegative(Boolean result) {
								// Declining the download leaves the toggle off.
								offlineButton.setChecked(false);
							}
						};
						dialog.show();
					}
					else {
						offlineButton.setChecked(!isChecked);
						AppUtils.showInfoDialog(getActivity(), getString(R.string.no_offline_pois_available));
					}
				}
			});
		}
	}

	public static void applyCampingFilterOf(SearchFormFragment s, PlaceType type) {s.setCampingButtonState(type);}
	public static void refreshCampingButtonsOf(SearchFormFragment s) {s.refreshCampingButtons();}

	/**
	 * Draws the search radius and zooms to it. It runs after every slider change and returns early
	 * without a map or search coordinate.
	 */
	public void zoomToRadius() {

		if (callbacks.getMap() == null)
			return;

		// Old overlays are removed first, so at most one circle and one marker from this method
		// stay on the map.
		clearMapObjects();
		if( callbacks.getSearchLocation() != null &&
				callbacks.getSearchLocation().getCoordinate() != null ) {
			int radius = 0;
			final TextView radiusText = (TextView) rootView.findViewById(R.id.radius_selection_txt);
			// Recovers the radius in metres from the label: "8.0km" gives 8000, the "all" label
			// gives 0 and "500m" gives 500 after the unit letter is stripped. Label formats and
			// this parsing must change together.
			int l = radiusText.getText().length();
			if (radiusText.getText().subSequence(l - 2, l).toString().compareTo("km") == 0)
				radius = (int) (Double.parseDouble(radiusText.getText().toString().substring(0, l - 2)) * 1000.0d);
			else if (radiusText.getText().toString().compareTo(PoibaseApp.instance.getString(R.string.str_all)) == 0)
				radius = 0;
			else radius = Integer.parseInt(radiusText.getText().toString().substring(0, l - 1));

			// A radius of 0 means no limit, so no circle is drawn.
			if (radius > 0) {
				GeoCoordinate xx = callbacks.getSearchLocation().getCoordinate();
				MapCircle    circle        = new MapCircle(radius, xx);
				circle.setFillColor(0x14000000);
				circle.setLineWidth(0);
				callbacks.setRadiusCircle(circle);
				callbacks.getMap().addMapObject(circle);

				Bitmap bmp = AppUtils.createCircleBitmap(10);
				Image hereImage = new Image();
				hereImage.setBitmap( bmp );
				MapMarker centerMarker = new MapMarker( xx, hereImage );
				callbacks.getMap().addMapObject(centerMarker);
				callbacks.setCenterMarker(centerMarker);

				// Converts metres to degrees of latitude at about 111120 m per degree. Longitude
				// degrees are widened by 1/cos(latitude): at 60° latitude, 20000 m gives about
				// 0.18° of latitude and 0.36° of longitude.
				double dLatitude = radius / 111120.0d;
				double dLongitude = radius / ( 111120.0d * Math.cos(GeoUtils.degreesToRadians(xx.getLatitude())));

				// cos(0)=1 and sin(270°)=−1 put this corner north-west; cos(180°)=−1 and
				// sin(90°)=1 put the next corner south-east, making a box that encloses the
				// circle.
				GeoCoordinate mapRectLeftTop = new GeoCoordinate(
						xx.getLatitude() + (dLatitude * Math.cos(GeoUtils.degreesToRadians(0))),
						xx.getLongitude() + (dLongitude * Math.sin(GeoUtils.degreesToRadians(270))));

				GeoCoordinate mapRectRightBottom = new GeoCoordinate(
						xx.getLatitude() + (dLatitude * Math.cos(GeoUtils.degreesToRadians(180))),
						xx.getLongitude() + (dLongitude * Math.sin(GeoUtils.degreesToRadians(90))));

				callbacks.getMap().zoomTo(new GeoBoundingBox(mapRectLeftTop, mapRectRightBottom), Map.Animation.BOW, -1.0F);
			} else {
				// With no radius limit the map falls back to a fixed zoom level of 1.
				callbacks.getMap().setZoomLevel(1.0d);
			}
		}
	}

	/**
	 * Opens the camping list for a type index (dialog position or PlaceType ordinal) with the
	 * current selection.
	 */
	public final void startRecyclerView(int i) {
		final Intent intent = new Intent(getActivity(),
												RecyclerViewActivity.class);
		intent.putExtra("campingInfoSearch",i);
		intent.putExtra("groupParam", "512");
		intent.putExtra("IsGroupSel", false);
		intent.putExtra("selections", selections);
		// Its result arrives in onActivityResult under this request code.
		startActivityForResult(intent, 207);
	}

	/**
	 * Stores the type in the shared filter state and then adjusts the name hint, the button
	 * background and the default selections.
	 */
	public final void setCampingButtonState(PlaceType type){
		DebugLog.debug("setCampingBtnTo: ").append(type.name()).toString();
		final Button campingButton = (Button) rootView.findViewById(R.id.camping_info);
		EditText poiNameView = rootView.findViewById(R.id.editPoiName);
		int background = R.drawable.btn_camping_off;
		// The shared state is updated before anything else, so refreshCampingButtons at the end
		// sees the new type.
		CampingFilters.state.setListType(type);
		if( type == PlaceType.NOTHING ) {
			poiNameView.setHint("");
		}
		else if( type == PlaceType.Campingplaetze ) {
			// Rating ids are added to the existing selection, not replacing it; for camping places
			// this only happens when no minimum category filter is set.
			background = R.drawable.btn_camping_camp_on;
			// default selections for searching
			if( CampingFilters.INSTANCE.getMinCategoryFilter() == null ) {
				for (Integer i : CampingFilters.ratingStore.campingRatingIds()) {
					selections.setSelected(i, true);
				}
			}
			poiNameView.setHint(DebugLog.debug("CAMPING.INFO ").append(getString(R.string.strSearch)
																					   .toUpperCase()).toString());
		} else if( type == PlaceType.Stellplaetze ) {
			background = R.drawable.btn_camping_stellpl_on;
			// default selections for searching
			for( Integer i: CampingFilters.ratingStore.stellplatzRatingIds() )
			{
				selections.setSelected(i,true);
			}
			poiNameView.setHint(DebugLog.debug("STELLPLATZ.INFO ").append(getString(R.string.strSearch)
																						  .toUpperCase()).toString());
		} else if( type == PlaceType.CaravanMarkt ) {
			background = R.drawable.btn_camping_caravan_on;
			// default selections for searching
			for (Integer i : CampingFilters.ratingStore.marktRatingIds()) {
				selections.setSelected(i, true);
			}
			poiNameView.setHint(DebugLog.debug("CARAVANMARKT.INFO ").append(getString(R.string.strSearch)
																							.toUpperCase()).toString());
		}
		// setBackground exists only from API 16, so older devices use the older setter.
		if (Build.VERSION.SDK_INT >= 16)
			campingButton.setBackground(ContextCompat.getDrawable(getActivity(), background));
		else
			campingButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),background));

		// Visibility is recomputed from the type just stored.
		refreshCampingButtons();
	}
}
