/*
 * Screen where the user enters a POI name and a place, then starts a POI search whose results open
 * SearchResultActivity. A place string is first resolved by a HERE place lookup into lastPosition.
 * The search itself starts in a background SearchThread, which waits briefly on searchLock, then
 * posts executeSearch to the UI thread; executeSearch hands the query and filters to the retained
 * SearchTaskFragment, whose results come back through onResultsFound. searchPending links the two
 * stages: a submit sets it, so a finished lookup goes on to start the search. When no place is
 * given, the device location from the Google API client, or else the map center, supplies the
 * position.
 */
package de.calrenix.poibase.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.mapping.AndroidXMapFragment;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapCircle;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.Request.Connectivity;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import app.settings.online.OnlineOfflineSettings;
import app.poi.model.FavoriteCache;
import app.camping.CampingFilters;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.PlaceLinkClickListener;
import app.gui.cockpit.MapController;
import app.gui.cockpit.PosNotFoundToast;
import app.gui.cockpit.SearchCancelListener;
import app.gui.cockpit.SearchFormFragment;
import app.gui.cockpit.SearchRefreshRunnable;
import app.gui.cockpit.SearchTaskFragment;
import poi.filter.CategoryFilter;
import app.settings.AppSettings;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.FallbackPosition;
import app.destinations.RouteManager;
import app.destinations.StyledAlertBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Acts as the callback target of the form fragment, the search task, the search bar fragment and
 * the Google API client, so the fragments reach the map, the position and the radius through the
 * methods below.
 */
public class SearchActivity extends BaseActivity implements SearchTaskFragment.SearchTaskCallbacks, SearchFormFragment.SearchFormFragmentCallbacks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SearchActivityBarFragment.SearchActivityBarListener {

    /**
     * Set only when onCreate adds a new task fragment; executeSearch finds the fragment by its tag
     * instead of reading this field.
     */
    public SearchTaskFragment searchTaskFragment;

    public GoogleApiClient apiClient;
    public Map map;
    /**
     * Route currently drawn on the map; onDeleteRouteRequested removes it and replaces it with
     * RouteManager.currentRoute.
     */
    public MapRoute mapRoute = null;
	/**
	 * Holds the transit markers drawn by RouteManager.showTransitMarkers; it is created on first
	 * use and emptied when the route is removed.
	 */
	public MapContainer mapContainer;
	public AndroidXMapFragment mapFragment = null;
    /**
     * Holds a distance that getMaxResults also returns. A value of 0 or less turns off the place
     * geocoding paths in the focus listener, onSearchSubmitted and the empty-result branch.
     */
    public int searchRadius = 5000;

    /**
     * These three fields are static, so the center marker, radius circle and search position are
     * shared by all instances and outlive a recreated activity; the form fragment reads and writes
     * them through the getters and setters below.
     */
    public static MapMarker positionMarker;
    public static MapCircle searchCircle;
    /**
     * Search center handed out by getSearchLocation; null means no position yet, which lets
     * updateDeviceLocation fall back to the map center.
     */
    public static FallbackPosition lastPosition;
    /**
     * Set by onSearchSubmitted so that a place lookup ending with one match, or with none while
     * the radius is 0 or less, continues into the POI search; cleared in onResume and in
     * executeSearch.
     */
    public boolean searchPending = false;
    /** search in favorites only */
    public boolean favoritesOnly = false;

    /**
     * Single permit held while a place lookup runs; SearchThread waits up to 6 s for it, so the
     * POI search starts only after the lookup has set lastPosition or has given up.
     */
    public Semaphore searchLock = new Semaphore(1);
	public SearchFormFragment searchFormFragment;

	/**
	 * The listener of a place lookup; the dialogs and runnables it starts reach the activity
	 * through it.
	 */
	public abstract class SearchActivityCallbacks implements ResultListener {
		public final SearchActivity activity = SearchActivity.this;
	}

	@Override
	public boolean shouldRequestInstance() {
		return true;
	}

    /* Lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        AppSettings.loadSettings(this, true);

        setContentView(R.layout.search_activity);
        // The client starts connecting at once; onConnected then waits separately for the map
        // engine.
        connectApiClient();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        searchFormFragment = new SearchFormFragment();
        ft.replace(R.id.searchformframe, searchFormFragment);

        SearchTaskFragment searchTaskFragment = (SearchTaskFragment) fm.findFragmentByTag("search_task_fragment");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (searchTaskFragment == null) {
            this.searchTaskFragment = new SearchTaskFragment();
            ft.add(this.searchTaskFragment, "search_task_fragment");
        }
        // One transaction commits the form fragment and, when a new one was made, the task
        // fragment.
        ft.commit();

        // Get handle to the AndroidXMapFragment.
        AndroidXMapFragment mapFragment = (AndroidXMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        this.mapFragment = mapFragment;
        if (mapFragment != null) {
        	// The engine callback releases the app's map latch whatever the error, so the thread
        	// in onConnected stops waiting; map is set, and the aimer and the route are drawn on
        	// the UI thread, only on success.
        	mapFragment.init(PoibaseApp.buildEngineContext(this), new OnEngineInitListener() {
        		@Override
        		public void onEngineInitializationCompleted(Error error) {
        			PoibaseApp.instance.releaseMapLatch();
        			if (error == Error.NONE) {
                        map = SearchActivity.this.mapFragment.getMap();
                        runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateAimerIcon(SearchActivity.this);
		                        onDeleteRouteRequested();
							}
						});
        			} else {
                        String message = "** Map Exception: " + error.name();
        			}
        		}
        	});
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the new intent as the activity intent
        setIntent(intent);
    }

    /* Lifecycle */
    @Override
    public void onPause() {
        super.onPause();
        // Disconnect only when connected. onResume reconnects through connect().
        if (apiClient.isConnected()) {
			apiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        // Reconnects the client that onPause disconnected.
        apiClient.connect();
    	// A submit made before the pause is dropped, so a lookup finishing later does not start a
    	// search.
    	searchPending = false;
        // Brings the drawn route in line with RouteManager.currentRoute.
        onDeleteRouteRequested();
		// With the charging option on, the screen stays on only while the device is plugged in;
		// with it off, the screen is always kept on.
		if (AppSettings.screenOnWhileCharging.isEnabled()) {
			if (AppUtils.isPluggedIn(this)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
        // Rebinding sets the favorites toggle back to favoritesOnly.
        bindToggleButtons(this);
		// While SearchResultActivity reports itself started, coming back here reopens it on top.
		if (SearchResultActivity.started) {
			startActivity(new Intent(this, SearchResultActivity.class));
		}
    }

    /**
     * Builds the client. It registers this activity as both connection and failure listener and
     * adds the location API, then connects at once.
     */
    public synchronized void connectApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }

	/**
	 * Wires the form's two edit fields once the form fragment is ready: the search key starts a
	 * search thread, and the done key hides the keyboard for both fields and drops focus, which
	 * for the place field fires the focus listener below.
	 */
	@Override
	public void onFormReady() {
        final EditText poiNameEdit = (EditText) findViewById(R.id.editPoiName);
        final AutoCompleteTextView placeEdit = (AutoCompleteTextView) findViewById(R.id.editPlace);
        
        poiNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchThread();
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(poiNameEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(placeEdit.getWindowToken(), 0);

                    poiNameEdit.clearFocus();
                }
                // Returning false for DONE and other actions leaves the platform's default
                // handling in place.
                return false;
            }            
        });
        placeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	startSearchThread();
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(poiNameEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(placeEdit.getWindowToken(), 0);

                    placeEdit.clearFocus();
                }
                return false;
            }            
        });
        
        placeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // Suggestion items are cast to Address, so the field's adapter must supply Address
             // objects; a pick is only shown as a toast.
             Address a = (Address) parent.getItemAtPosition(position);
             Toast.makeText(SearchActivity.this, formatAddressFor(SearchActivity.this, a), Toast.LENGTH_SHORT).show();
          }

        });

        placeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        	public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the place field with text in it geocodes that text into lastPosition,
                // unless the radius is 0 or less.
                if (searchRadius > 0) {
                	if (!hasFocus) {
                        if (placeEdit.getText().toString().length() > 0) {
                            final String addr = placeEdit.getText().toString().trim();
                            searchPlace(addr, Connectivity.DEFAULT);
                        }
                	}
                }
        	}
        });

		// The toggles are bound again now that the form's views exist.
		bindToggleButtons(this);
    }

    /* Connection callbacks */
	@Override
    public void onConnected(Bundle bundle) {
		// Waits off the UI thread, up to 8000 ms, for the map engine latch; if the engine came up,
		// a missing position is filled from the device or the map center, and the map zooms to the
		// radius.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PoibaseApp.instance.awaitMapInit(8000);
				if (MapEngine.isInitialized()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (lastPosition == null) {
								updateDeviceLocation();
							}
							searchFormFragment.zoomToRadius();
						}
					});
				}
			}
		}).start();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search menu item calls executeSearch directly, without SearchThread's wait on the
		// lookup or its preparation of the selections.
		if (item.getItemId() == R.id.itemSearch) {
			executeSearch();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onSearchBarFragmentViewCreated(View rootView) {
    	bindToggleButtons(rootView);
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String message = "GoogleApiConnectionFAILED: " + connectionResult.toString();
        // With the client not connected, updateDeviceLocation can only take the map center, and
        // only when no position is set yet.
        if (lastPosition == null) {
            updateDeviceLocation();
        	searchFormFragment.zoomToRadius();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

	/* SearchFormFragmentCallbacks */
	@Override
    public void onCurrentLocationRequested() {
    	// The place text is cleared so the hint shows the source: the current-position hint when a
    	// device fix was found, the no-GPS hint otherwise, in which case lastPosition may still
    	// hold an earlier or map-center position.
    	AutoCompleteTextView aPlaceEdit = (AutoCompleteTextView) findViewById(R.id.editPlace);
    	aPlaceEdit.setText("");

    	if (!updateDeviceLocation()) {
    		aPlaceEdit.setHint(getString(R.string.str_searchactivity_nogps));
    	}
    	else {
            aPlaceEdit.setHint(getString(R.string.str_searchactivity_curpos));
        	searchFormFragment.zoomToRadius();
    	}
    }

    @Override
    public FallbackPosition getSearchLocation() {
        return lastPosition;
    }

	@Override
	public int getMaxResults() {
		return searchRadius;
	}

    @Override
    public Map getMap() {
        return map;
    }

    @Override
    public MapMarker getCenterMarker() {
        return positionMarker;
    }

    @Override
    public void setCenterMarker(MapMarker mapMarker) {
        positionMarker = mapMarker;
    }

    @Override
    public MapCircle getRadiusCircle() {
        return searchCircle;
    }

    @Override
    public void setRadiusCircle(MapCircle mapCircle) {
        searchCircle = mapCircle;
    }

	@Override
	public void setSearchRadius(int distance) {
    	searchRadius = distance;
	}

	@Override
	public void onSearchSubmitted() {
		// Marks that a lookup started from here should go on to the search.
		searchPending = true;
        AutoCompleteTextView placeEdit = (AutoCompleteTextView) findViewById(R.id.editPlace);

        // With a positive radius and a focused, non-empty place field, the place is looked up
        // first and its callback starts the search thread because searchPending is now true;
        // otherwise the search thread starts at once with the current lastPosition.
        if ((searchRadius > 0)
        	&& (placeEdit.hasFocus())
            	&& (placeEdit.getText() != null)
            	&& (placeEdit.getText().length() > 0)) {
            final String addr = placeEdit.getText().toString().trim();
            searchPlace(addr, Connectivity.DEFAULT);
        }
        else {
            new SearchThread(this).start();
        }
	}

	/**
	 * Used by the search key of both edit fields; unlike onSearchSubmitted it never looks up the
	 * place first and leaves searchPending unchanged.
	 */
	public final void startSearchThread() {
		new SearchThread(SearchActivity.this).start();
	}

	/**
	 * Static entry point through which SearchRunnable calls executeSearch.
	 */
	public static void triggerSearch(SearchActivity searchActivity) {
		searchActivity.executeSearch();
	}

    /**
     * Trigger the actual search action.
     */
    public final void executeSearch() {
    	searchPending = false;

    	// Looking the fragment up by its tag finds a newly added fragment as well as one retained
    	// across a configuration change.
    	SearchTaskFragment fragment = (SearchTaskFragment) this.getFragmentManager().findFragmentByTag("search_task_fragment");
        final EditText poiNameEdit = (EditText) findViewById(R.id.editPoiName);
        final EditText placeEdit = (EditText) findViewById(R.id.editPlace);

        // site filter
        {
            String siteFilterLog = "mSiteFilter: " + CampingFilters.INSTANCE.state.listType.name();
        }
    	final ToggleButton useFilterButton = (ToggleButton) SearchActivity.this.findViewById(R.id.select_categories);

    	/* fragment validation */
        if ((poiNameEdit != null) && (placeEdit != null)) {
            /* remove cursor from edit fields */
            poiNameEdit.clearFocus();
            placeEdit.clearFocus();
            final String _query = poiNameEdit.getText().toString();
            final String _place = placeEdit.getText().toString();
        	String query = _query.trim();
        	final String place = _place.trim();
        	
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(poiNameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(placeEdit.getWindowToken(), 0);
            
            // The nearby flag is read from this toggle without a null check, so the layout must
            // contain it.
            final ToggleButton nearbySearch = (ToggleButton) findViewById(R.id.pharmacies);

            /* encode query */
            if (!OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                try {
                	query = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                }
            } 

            // Category selections apply when the filter toggle is checked or when a camping place
            // type other than NOTHING is chosen; otherwise the task gets a null filter.
            CategoryFilter _useFilter = null;
            
            if ((useFilterButton != null) && useFilterButton.isChecked()) {
            	_useFilter = searchFormFragment.getSelections();
            }

            if (CampingFilters.INSTANCE.state.listType != CampingFilters.PlaceType.NOTHING) {
            	_useFilter = searchFormFragment.getSelections();
            }

            final boolean useFilter = _useFilter != null;
            if (useFilter) {
            	StringBuilder sb = new StringBuilder("loaded selections: ");
            	sb.append(_useFilter.getLoadedIdsString());
            	sb.toString();
            }
            final boolean isNearbySearch = nearbySearch.isChecked();
            // Route search is on for any chosen camping place type, and also whenever camping or
            // pro access is allowed.
            final boolean useRouteSearch = (CampingFilters.INSTANCE.state.listType != CampingFilters.PlaceType.NOTHING) || (AppUtils.isCampingOrProAllowed());
            final boolean filterIsFav = favoritesOnly;

            // All options are written to the fragment before the new SearchTask is created and
            // executed.
            fragment.query = query;
            fragment.nearbySearch = isNearbySearch;
            fragment.routeSearch = useRouteSearch;
            fragment.currentTask = fragment.new SearchTask();
            fragment.filter = _useFilter;
            fragment.useFilter = filterIsFav;
            fragment.currentTask.execute(new Void[0]);
        }
    }

    /**
     * Sets the target bitmap as the aimer icon.
     *
     * @param searchActivity activity holding the aimer view
     */
	public static void updateAimerIcon(SearchActivity searchActivity) {
        ImageView v = (ImageView) searchActivity.findViewById(R.id.aimer); 
        if (v != null) {
            Bitmap bm = AppUtils.createTargetBitmap();
            Drawable d = new BitmapDrawable(searchActivity.getResources(), bm);
            v.setImageDrawable(d);
        }
	}
	
	/**
	 * Returns true only when the client is connected and PoiwarnerService has a last location,
	 * which then replaces lastPosition. Otherwise an existing lastPosition is kept; if there is
	 * none and the map exists, the map center is used, while false is still returned.
	 */
	@TargetApi(23)
    public final boolean updateDeviceLocation() {
        boolean hasLocation = false;

        if (apiClient.isConnected()) {
            Location location = PoiwarnerService.findLastLocation();
    		if (location != null) {
    			lastPosition = new FallbackPosition(location.getLatitude(), location.getLongitude());
    			hasLocation = true;
    		}
        }
	    	
        if (lastPosition == null) {
            if (map != null) {
            	lastPosition = new FallbackPosition(map.getCenter());
            }
        }
        
        return hasLocation;
    }

	/**
	 *
	 * @param place
	 * @param connectivity
	 */
    public final void searchPlace(final String place, Connectivity connectivity) {
    	/* async task to get address */
        if (map != null) {
        	// No place, an empty place or the current-position label all mean the device location
        	// is used and the map zooms; none of these takes searchLock or starts a search.
        	if (place == null) {
        		/* search org. lat/long */
                updateDeviceLocation();
            	searchFormFragment.zoomToRadius();
        	}
        	else if ((place.length() == 0) || place.equals(getString(R.string.str_searchactivity_curpos))) {
        		updateDeviceLocation();
            	searchFormFragment.zoomToRadius();
        	}
        	else {
        		// A lookup never waits for the permit: if it is taken, a release followed by
        		// tryAcquire takes it over, so a SearchThread started later waits until this
        		// lookup's callback releases it.
        		if (searchLock.tryAcquire() == false) {
    				searchLock.release();
    				searchLock.tryAcquire();
        		}
        		// Posted to the UI thread, as this method is also re-entered by the offline retry
        		// in handleSearchError.
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toggleProgressDialog(true);
					}
        		});
				
				// The lookup is centered on the current map center and asks for at most five
				// places.
				SearchRequest searchRequest= new SearchRequest(place);
		    	searchRequest.setConnectivity(connectivity);
		    	
		    	if (map != null) {
                    searchRequest.setSearchCenter(map.getCenter());
		    	}
		    	else {
                    searchRequest.setSearchCenter(new GeoCoordinate(90, 0));
		    	}
		    	searchRequest.setCollectionSize(5);
				ErrorCode es = null;
				if ((es = searchRequest.execute(new SearchActivityCallbacks() {

					@Override
					public void onCompleted(Object arg0, ErrorCode errorCode) {
						DiscoveryResultPage results = (DiscoveryResultPage) arg0;
						try {
							// A failed lookup goes to handleSearchError, which either retries
							// offline or releases the permit; the result page is not read then.
							if (handleSearchErrorFor(SearchActivity.this, errorCode, place, connectivity)) {
								String msg = "search Location Error: " + errorCode.toString();
								return;
							}
					        // With no place found, a pending search still starts only when the
					        // radius is 0 or less; otherwise a not-found toast is shown. The
					        // permit is released in both cases.
					        if ((results.getPlaceLinks() == null) || (results.getPlaceLinks().size() == 0)) {
                                if ((searchPending) && (getSearchRadius(SearchActivity.this) <= 0) ) {
									startSearchThread();
                                }
					        	else {
							    	runOnUiThread(new PosNotFoundToast(this));
					        	}
					        	searchLock.release();
								return;
							}
							// A single match becomes the search center at once, and a pending
							// search is started; that thread waits on the permit, which is
							// released right after.
							if (results.getPlaceLinks().size() == 1) {
								PlaceLink place = results.getPlaceLinks().get(0);
								lastPosition = new FallbackPosition(place.getPosition());
								searchFormFragment.zoomToRadius();
						        if (searchPending) {
									startSearchThread();
						        }
						        searchLock.release();
						        return;
							}
					        else {
					        	/* selection */
					        	AlertDialog.Builder builder = new StyledAlertBuilder(SearchActivity.this);
                                List<String> vicinityAddressList = new ArrayList<>();
                                List<PlaceLink> placeLinks = results.getPlaceLinks();
                                for (PlaceLink place: placeLinks) {
                                    String str = place.getVicinity().replace("<br/>", ", ");
                                    vicinityAddressList.add(str);
		                		}
					        	builder.setTitle(R.string.selection)
								       .setItems(vicinityAddressList.toArray(new String[vicinityAddressList.size()]), new PlaceLinkClickListener(this, results))
                                       .setOnCancelListener(new SearchCancelListener(this));
        	                    // Once the activity is finishing, the dialog is not shown.
        	                    if (!isFinishing()) {
             	                   builder.create();
                                    builder.show();
                                }
				                return;
					        }
						}
						catch (Exception e) {
							e.printStackTrace();
							searchLock.release();
						}
						finally {							
							// Runs after every path, the early returns included, so the refresh is
							// always posted.
							runOnUiThread(new SearchRefreshRunnable(this));
						}
					}

                })) != ErrorCode.NONE) {
		    		// An error returned by execute itself, before any callback, is handled the
		    		// same way.
		    		handleSearchError(es, place, connectivity);
		    	}
        	}
        }
	}

	public static String formatAddressFor(SearchActivity searchActivity, Address address) {
		return searchActivity.formatAddress(address);
	}
	
    /**
     * Joins feature name, postal code, locality, admin area and country with single spaces and
     * skips nulls; for example, only postal code "12345" and locality "Xtown" give " 12345 Xtown"
     * with a leading space, and all nulls give an empty string.
     */
    public final String formatAddress(Address address) {
    	String str = "";
        String city = address.getLocality();
        String zip = address.getPostalCode();
        String state = address.getAdminArea();
        String country = address.getCountryName();
        String street = null;

		street = address.getFeatureName();
    	if (street != null) {
    		str += street;
    	}

    	if (zip != null) {
    		str += " " + zip;
    	}
    	if (city != null) {
    		str += " " + city;
    	}

    	if (state != null) {
    		str += " " + state;
    	}
    	if (country != null) {
    		str += " " + country;
    	}

		return str;
    }

    /**
     * handle Search Errors
     *
     * @param errorCode
     * @param place
     * @param connectivity
     */
	public final boolean handleSearchError(ErrorCode errorCode, String place, Connectivity connectivity) {
		// Returns true for every code other than NONE, after starting the recovery.
		boolean hasError =  (errorCode != ErrorCode.NONE);
		
		if (hasError) {
			final String _place = place;

			StringBuilder sb = new StringBuilder("#error search execute: ");
			sb.append(errorCode.name());
			sb.toString();

			// Network-type errors on a lookup that was not offline are retried offline when
			// offline access exists; the permit stays held, because the retry's searchPlace takes
			// it over. The retry uses OFFLINE, so its own errors fall to the last branch and at
			// most one retry happens.
			if ((connectivity != Connectivity.OFFLINE)
				&& ((errorCode == ErrorCode.NETWORK_COMMUNICATION)
                   || (errorCode == ErrorCode.NETWORK_REQUIRED) 
                   || (errorCode == ErrorCode.UNKNOWN)
                   || (errorCode == ErrorCode.OPERATION_NOT_ALLOWED))) {
				if (AppUtils.isOfflineAccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {				        	
							Toast.makeText(PoibaseApp.instance, R.string.switch_to_offline_search, Toast.LENGTH_LONG).show();
						}    				
					});
					searchPlace(_place, Connectivity.OFFLINE);
				}
				else {
					// Without offline access, the permit is released, the progress dialog closes
					// and the searchNeedsPROPlus message is shown.
					searchLock.release();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	toggleProgressDialog(false);
							Toast.makeText(SearchActivity.this, getString(R.string.searchNeedsPROPlus), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				// Any other error, or any error on an offline lookup, releases the permit and
				// reports that the position was not found.
				searchLock.release();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	toggleProgressDialog(false);
						Toast.makeText(SearchActivity.this, getString(R.string.str_searchactivity_posnotfound), Toast.LENGTH_LONG).show();
					}    				
				});
			}
		}
    	return hasError;
	}

	public static boolean handleSearchErrorFor(SearchActivity searchActivity, ErrorCode errorCode, String place, Connectivity connectivity) {
		return searchActivity.handleSearchError(errorCode, place, connectivity);
	}

	/* SearchTaskCallbacks */
	@Override
	public void onStatusChanged(SearchTaskFragment.SearchStatus state) {
		// Every status change shows the search-failed toast, whatever state is passed; the toast
		// is posted to the UI thread.
		Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	Toast.makeText(activity, getString(R.string.str_searchactivity_searchfailed), Toast.LENGTH_LONG).show();		
			}
		});
	}

	@Override
	public void onResultsFound(List<Integer> poiIds, GeoCoordinate destinationAddress) {
        if (poiIds.size() == 0) {
        	// An empty result, with the POI option on and without camping or pro access, asks
        	// whether to search online; confirming unchecks the offline toggle, switches the map
        	// state online and submits the search again, which may look up the place again.
        	if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() && (AppUtils.isCampingOrProAllowed() == false)) {
        		/* ask whether to search online */
           		String message = getString(R.string.no_pois_offline_found_search_online);
                ConfirmDialog dialog = new ConfirmDialog(this, message, ConfirmDialog.DialogButtons.twoButtons);		    		         
                dialog.negativeText = this.getString(R.string.str_no);
                dialog.dontShowChecked = false;
                dialog.listener = new ConfirmDialog.ConfirmListener() {

					@Override
					public void onPositive(Boolean isChecked) {
						((ToggleButton) findViewById(R.id.offline_button)).setChecked(false);
						MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), false, null, false);
						onSearchSubmitted();
					}

					@Override
					public void onNegative(Boolean isChecked) {
					}

                };
                dialog.show();
        	}
        	else {
        		AppUtils.showMessageAsync(getString(R.string.str_searchactivity_nopoisfound));
        	}
        	return;
        }
        Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
        // The cast needs the task to pass an ArrayList; any other List type throws
        // ClassCastException.
        i.putIntegerArrayListExtra("poiids", (ArrayList<Integer>) poiIds);
        // Destination coordinates are sent only when the task supplies a destination;
        // favoritesOnly goes along as showfavorites.
        if (destinationAddress != null) {
        	i.putExtra("selectedpositionLat", destinationAddress.getLatitude());
        	i.putExtra("selectedpositionLon", destinationAddress.getLongitude());
        }
        
        i.putExtra("showfavorites", favoritesOnly);
        startActivity(i);
	}

	/* end of SearchTaskCallbacks */

    public static int getSearchRadius(SearchActivity searchActivity) {
		// Static accessor that the lookup callback uses to read the radius.
		return searchActivity.searchRadius;
	}

    /**
     * add Toggle Button Listeners
     *
     * @param ownerView activity or root view holding the toggle buttons
     */
	@SuppressWarnings("deprecation")
    public final void bindToggleButtons(Object ownerView) {
		final ToggleButton centerPinControl;
		final ToggleButton showFavsButton;
        final ImageView aimer = (ImageView) findViewById(R.id.aimer);
        final EditText editPoiName = (EditText) findViewById(R.id.editPoiName);
        final AutoCompleteTextView editPlace = (AutoCompleteTextView) findViewById(R.id.editPlace);

		if (ownerView instanceof Activity) {
			centerPinControl = (ToggleButton) ((Activity) ownerView).findViewById(R.id.setcenter);
			showFavsButton = (ToggleButton) ((Activity) ownerView).findViewById(R.id.showfavorites);
		}
		else {
			View rootView = (View) ownerView;
			centerPinControl = (ToggleButton) rootView.findViewById(R.id.setcenter);
			showFavsButton = (ToggleButton) rootView.findViewById(R.id.showfavorites);
		}

		if (centerPinControl != null) {
			centerPinControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the center pin clears the map objects and nulls lastPosition, which
					// makes the map center the search position once the pin is unchecked.
					if (isChecked) {
						/* last position will be the aimer marker */
						searchFormFragment.clearMapObjects();
						lastPosition = null;
				        if (aimer != null) {
		                    aimer.setVisibility(View.VISIBLE);
				        }
					}
					else {
				        // Unchecking hides the aimer, takes the map center as position when none
				        // is set, zooms, and shows a bracketed position-on-map hint in the emptied
				        // place field.
				        if (aimer != null) {
		                    aimer.setVisibility(View.INVISIBLE);
				        }

						if ((map != null) && (lastPosition == null)) {
	                        lastPosition = new FallbackPosition(map.getCenter());
						}
						searchFormFragment.zoomToRadius();
						
						StringBuilder sb = new StringBuilder("[");  
						sb.append(getString(R.string.position_on_map));
						sb.append("]");
						editPlace.setHint(sb.toString());
						editPlace.setText("");
					}	            
				}	            
			});
		}

		/* favorite search switch */
		if (showFavsButton != null) {
			// The listener is detached while the toggle is set from favoritesOnly, so rebinding
			// shows no toast and changes no state.
			showFavsButton.setOnCheckedChangeListener(null);
			showFavsButton.setChecked(favoritesOnly);
			showFavsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
                        // Favorites-only needs at least one favorite. Otherwise the toggle goes
                        // back off, with the listener detached so it does not fire again.
                        if (FavoriteCache.getFavoriteIds(0).size() > 0) {
				    		favoritesOnly = true;
				    		Toast.makeText(SearchActivity.this, R.string.search_in_favorites_only, Toast.LENGTH_LONG).show();
				    	}
				    	else {
				    		favoritesOnly = false;
				    		buttonView.setOnCheckedChangeListener(null);
				    		buttonView.setChecked(false);
				    		buttonView.setOnCheckedChangeListener(this);
				    		AppUtils.showMessageAsync(getString(R.string.favorites_empty));
				    	}
					}
					else {
			    		favoritesOnly = false;
						Toast.makeText(SearchActivity.this, R.string.deactivated_search_in_favorites, Toast.LENGTH_LONG).show();
					}
				}
			}); // end of favoritesSwitch
		}
	}

	@Override
	public void onDeleteRouteRequested() {
        if (mapRoute != null) {
            if (map != null) {
                map.removeMapObject(mapRoute);
                if (mapContainer != null) {
                	mapContainer.removeAllMapObjects();
                }
                mapRoute = null;
            }
        }
        mapRoute = RouteManager.currentRoute;
        if ((mapRoute != null) && (mapRoute.getRoute() != null)) {
            if (map != null) {
                map.addMapObject(mapRoute);
                if (mapContainer == null) {
                	mapContainer = new MapContainer();
                }
				RouteManager.showTransitMarkers(mapRoute.getRoute(), map, mapContainer);
				RouteManager.setupRouteViews(this, mapRoute.getRoute().getRouteWaypoints());
                GpsStatus.startNavigation(map);
            }
        }
	}
}
