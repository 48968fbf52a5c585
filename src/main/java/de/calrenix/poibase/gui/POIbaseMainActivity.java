/*
 * Runs the main map screen. onStart binds to PoiwarnerService and registers this activity as its
 * position listener, and onStop clears and unbinds it. Each road-matched position moves the
 * position marker, updates route info and can open CockpitActivity. onResume rebuilds the
 * per-visit state: route and overlays, info bubble, map centre, tiles, receivers and timers. It
 * also picks at most one startup prompt, while onPause cancels the timers and saves the map centre
 * and last GPS fix. Intents drive the rest, opening POI details, petrol route calculations and geo
 * links, and toggleInfoPanel splits the map layout between the map and the POI info fragment by
 * weights.
 */
package de.calrenix.poibase.gui;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.search.Request;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.FallbackPosition;
import app.destinations.GeoUtils;
import app.destinations.InfoBubbleMarker;
import app.destinations.ConfirmDialog;
import app.destinations.RouteManager;
import app.destinations.PhoneticEncoder;
import app.destinations.TtsPlayer;
import app.destinations.WarnerRouteManager;
import app.petrol.routeinfo.BasePetrolPanel;
import poi.cache.CacheManager;
import app.gui.cockpit.BackgroundSettingsListener;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.DatabaseUpdater;
import app.gui.cockpit.DieselSettingsListener;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.MapController;
import app.gui.cockpit.MapInitializer;
import app.gui.cockpit.ReviewPromptCallback;
import app.gui.cockpit.TtsInitListener;
import app.poi.model.CategoryDao;
import app.poi.core.model.Poi;
import app.poi.model.PoiItem;
import app.poi.model.PoiServerClient;
import app.poi.model.SyncThread;
import poi.filter.CategoryFilter;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.SpritSortSetting;
import app.billing.BillingHelper2;
import app.billing.BillingResult;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class POIbaseMainActivity extends BaseActivity implements PoiInfoFragment.PoiInfoListener, PoiwarnerService.PositionListener {

	public boolean showPetrol = false;
	
	/**
	 * Static, so it outlives activity recreation: the first normal onResume sets it and starts
	 * DatabaseUpdater, and later resumes in the same process skip that.
	 */
	public static boolean updaterStarted = false;
	/**
	 * Static as well: only the first successful server connect in the process triggers
	 * refreshPurchases, and later reconnects skip it.
	 */
	public static boolean initialLoadDone = false;
	/**
	 * Read only when buildMarkerImage decodes a new image: true picks ic_marker, false picks
	 * ic_marker_3d.
	 */
	public boolean flatMarker = true;
	// Map mode 1 (flat, north-up) is the initial mode.
	public boolean headingUp = false;
	/**
	 * Stays empty until a connect callback runs, and showLogin shows nothing while it is empty. A
	 * failed connect stores str_login_failed, and a later success replaces the text only if it
	 * still holds that failed string.
	 */
	public String loginStatus = "";
	/**
	 * Last position accepted by onRoadMatched, the baseline for dropping updates that moved less
	 * than one metre.
	 */
	public Location lastLocation = null;
	
	/**
	 * Holds the transit markers of the drawn route; created lazily and emptied whenever the drawn
	 * route is replaced.
	 */
	public MapContainer routeContainer;
	/**
	 * Rebuilt only when null or invalid, so a new markerRotation or flatMarker value shows only
	 * after the image has been dropped.
	 */
	public Image markerImage = null;
	public Bitmap markerBitmap = null;
	public Bitmap markerBitmap3d = null;
	/**
	 * Passed to GeoUtils.rotateBitmap when the marker image is rebuilt.
	 */
	public int markerRotation = 0;

	/**
	 * Map centre captured in onPause; onResume re-centres on it without animation, and a
	 * background thread also stores it in the settings.
	 */
	public FallbackPosition savedPosition;
	/**
	 * The route object actually added to the map, kept so addRouteIfAvailable can remove exactly
	 * that object before taking RouteManager.currentRoute.
	 */
	public MapRoute currentRoute = null;
	/**
	 * A shallow copy of the navigator's overlay list, so a later call removes the same routes it
	 * added even if the navigator's list has changed since.
	 */
	public ArrayList<MapRoute> routeOverlays = null;
	
	/**
	 * Re-read from the "lockAutoCockpit" extra on every resume; while true, onRoadMatched never
	 * opens CockpitActivity.
	 */
	public boolean cockpitLocked = false;
	
	/**
	 * Cancelled in onPause together with the updater's own timer.
	 */
	public Timer refreshTimer;
	
	/**
	 * Created by placePositionMarker and removed and nulled in onPause, so each resume adds a
	 * fresh marker to the map.
	 */
	public MapMarker positionMarker = null;

    public MyMapFragment mapFragment;
    /**
     * Checked for null before most uses, because lifecycle and service callbacks can run before a
     * map exists.
     */
    public Map map;
    public InfoBubbleMarker infoBubble;
	public MapController mapController;
	/**
	 * Set in onServiceConnected and cleared in onStop, which needs it to check ownership before
	 * dropping the listener.
	 */
	public PoiwarnerService.LocalBinder serviceBinder;
	public boolean serviceBound;

	/**
	 * Registered for the local "ActivityDetected" broadcast in onResume and unregistered in
	 * onPause; it shows or hides pedestrian map features.
	 */
	public BroadcastReceiver activityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( map == null ) {
				return;
			}
			// get the type of activity, 0 means no activity type was detected
			int actType = intent.getIntExtra("activity_type", 0);
			int confidence = intent.getIntExtra("confidence", 0);
			
			// Low-confidence detections leave the map untouched: for example, 59 returns here
			// while 60 goes on to the feature check.
			if( confidence<60 ) {
				return;
			}
			
			EnumSet<Map.PedestrianFeature> pedestrianFeatures = EnumSet.of(
					Map.PedestrianFeature.CROSSWALK,
					Map.PedestrianFeature.STAIRS,
					Map.PedestrianFeature.BRIDGE,
					Map.PedestrianFeature.ELEVATOR,
					Map.PedestrianFeature.ESCALATOR,
					Map.PedestrianFeature.TUNNEL
			);
			
			if( actType!=0 ) {
				// The setter runs only when at least one of the six features is missing, so
				// repeated broadcasts don't reset the map each time.
				if( ! map.getPedestrianFeaturesVisible().containsAll( pedestrianFeatures ) ) {
					map.setPedestrianFeaturesVisible(pedestrianFeatures);
				}
			} else if( ! map.getPedestrianFeaturesVisible().isEmpty() ) {
				map.setPedestrianFeaturesVisible(EnumSet.noneOf(Map.PedestrianFeature.class));
			}
		}
	};
	
	/**
	 * Shared entry point for the purchase receiver and the first successful server connect.
	 */
	public static void refreshPurchasesOf( POIbaseMainActivity instance ) {
		instance.refreshPurchases();
	}
	
	/**
	 * Receives the system purchase-update broadcast; it is registered in onResume, and each
	 * broadcast starts a full refreshPurchases pass.
	 */
	public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPurchasesOf( POIbaseMainActivity.this );
		}
	};
	
	/**
	 * Timestamp returned by MapController.updateMapScheme in onResume and handed to
	 * AppUtils.updateMapScheme in onRoadMatched, which replaces it after a successful scheme
	 * switch.
	 */
	public long lastUpdateTime = 0;
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = (PoiwarnerService.LocalBinder) service;
			// The same lock onStop takes before checking ownership. attachOwner receives this
			// ServiceConnection, the object onStop later passes to isOwner, so only the current
			// owner clears the listener.
			synchronized( PoiwarnerService.monitorLock ) {
				serviceBinder.attachOwner(this);
				serviceBinder.service.positionListener = POIbaseMainActivity.this;
				serviceBinder.bindActivity(POIbaseMainActivity.this);
			}
			
			// Seeds the service with a position at once: the last known location, or else the
			// current map centre if the engine is up and the centre is valid. With neither,
			// nothing is sent.
			Location loc = AppUtils.getLastLocation();
			if( loc==null && map!=null && MapEngine.isInitialized() ) {
				GeoCoordinate lastCenter = map.getCenter();
				if( lastCenter != null && lastCenter.isValid() ) {
					loc = new Location( "centerlocator" );
					loc.setLatitude(lastCenter.getLatitude());
					loc.setLongitude(lastCenter.getLongitude() );
				}
			}
			if( loc!=null  ) {
				serviceBinder.service.handleLocation( loc );
			};
			// Set only after the binder is fully wired, so onStop never sees a bound state without
			// listener setup.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};	
	
	/**
	 * Does nothing unless both the map and markerImage already exist. The marker object is reused
	 * if present and added to the map again on each call.
	 */
	public final void placePositionMarker() {
		if( this.map != null && this.markerImage != null ) {
			if( this.positionMarker == null ) {
				this.positionMarker = new MapMarker();    
			}
			this.map.addMapObject( this.positionMarker );
			
			GeoCoordinate here  = GeoUtils.locationToGeoCoordinate( PoiwarnerService.findLastLocation() );
			if( this.positionMarker != null && here != null ) {
				// Altitude is zeroed before placement, as onRoadMatched also does for each new
				// position.
				here.setAltitude(0);
				this.positionMarker.setCoordinate(here);
			}
			
			// Rebuilds the image only if it has become invalid since it was last built.
			this.buildMarkerImage();
			
			this.positionMarker.setIcon(markerImage);
			// The highest z-index draws the marker above the route, which addRouteIfAvailable adds
			// at z-index 1.
			this.positionMarker.setZIndex(Integer.MAX_VALUE);
		}
	}
	
    /**
     * Works across three threads. A background thread runs the offline consumption check, its
     * callback posts UI work to the main thread, and that UI work finally starts another thread to
     * release the billing helper.
     */
    public final void refreshPurchases() {
        Activity act = POIbaseMainActivity.this;
        
        new Thread( new Runnable() {
            @Override
            public void run() {
                PurchaseManager.checkOfflineConsumption( act, new PurchaseManager.InventoryCallback() {
                    @Override
                    public void onInventory(final List<PurchaseInfo> purchases, final List<BillingResult> response) {
                       act.runOnUiThread( new Runnable() {
                           @Override
                           public void run() {
                                View rootView = POIbaseMainActivity.this.getWindow().getDecorView();
                                if( rootView != null ) {
                                    rootView.postInvalidate();
                                }
                                // purchases and response are read by the same index, so response
                                // needs at least as many entries as purchases.
                                if( purchases != null && purchases.size() > 0 ) {
                                    String consumed = "";
                                    // Only successful entries are named: for purchases A and B
                                    // where only B succeeded, the toast reads "B ".
                                    for( int i = 0; i < purchases.size(); i++ ) {
                                        if( response.get( i ).isSuccess() ) {
                                            consumed = consumed + purchases.get( i ).productId + " ";
                                        }
                                    }

                                    Toast.makeText( POIbaseMainActivity.this, consumed, Toast.LENGTH_LONG ).show();
                                    // The map switch and cache clear follow whenever any purchase
                                    // was returned, whether or not a consumption succeeded.
                                    PoibaseApp.instance.getPoiUpdater().switchMap( mapController );
                                    CacheManager.clearAll();

                                }

                                // The release runs after the UI work in every case, including when
                                // no purchases came back.
                                new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                       BillingHelper2.release(POIbaseMainActivity.this);
                                    }
                                } ).start();
                            }
                        });
                    }
                });
            }
        } ).start();
    }
    
    /**
     * Both bitmaps are decoded on each rebuild, and only the one chosen by flatMarker is rotated
     * into the image.
     */
    public final void buildMarkerImage() {
		if( this.markerImage == null || ! this.markerImage.isValid() ) {
			this.markerImage = new Image();
			this.markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker);
			this.markerBitmap3d = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_3d);
			if( this.flatMarker==false ) {
				this.markerImage.setBitmap( GeoUtils.rotateBitmap(markerBitmap3d , this.markerRotation) );
			} else {
				this.markerImage.setBitmap(GeoUtils.rotateBitmap(markerBitmap, this.markerRotation ) );
			}
		}
	}
    
	@Override
	public void onAttachFragment(Fragment fragment) {
	    new StringBuilder("onAttach: ").append(fragment instanceof MyMapFragment).toString();
	}
	
	/**
	 * Called from onResume only for codes that Play services reports as user-recoverable.
	 */
	public void showPlayServicesError(int resultCode) {		
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( resultCode, this, 10001);
        errorDialog.show();
	}

	@Override
	public Map getMap() {
		return map;
	}

	
	/**
	 * Replaces the drawn route with RouteManager.currentRoute, then swaps the navigator's route
	 * overlays. It is called on every resume, so it first removes whatever the previous call drew.
	 */
	public void addRouteIfAvailable() {
		new StringBuilder("addRouteIfAvailable: ").append(this.currentRoute==null).append("/").append(map==null).toString();
		if( this.currentRoute!=null && this.map!=null ) {
			this.map.removeMapObject( this.currentRoute );
			if( this.routeContainer!=null) {
				this.routeContainer.removeAllMapObjects() ;
			}
			this.currentRoute = null;
		}
		// Taken even while map is null; a later call that finds a map removes and re-adds it, so
		// it gets drawn then.
		this.currentRoute = RouteManager.currentRoute;
		if( this.currentRoute!=null && this.currentRoute.getRoute()!=null && this.map!=null) {
			this.currentRoute.setZIndex(1);
			this.map.addMapObject( this.currentRoute );
			
			if( this.routeContainer==null ) {
				this.routeContainer = new MapContainer();
			}
			RouteManager.showTransitMarkers(currentRoute.getRoute(), this.map, this.routeContainer);
			RouteManager.setupRouteViews( this, this.currentRoute.getRoute().getRouteWaypoints() );

			GpsStatus.startNavigation( this.map );
			
		} else {
			// A missing route, or a missing map, still resets the route views, with null
			// waypoints.
			RouteManager.setupRouteViews( this, null );
		}
		// Previously added overlays are removed before the navigator's current list is copied, so
		// stale overlays never stay on the map.
		if( this.map!=null && this.routeOverlays!=null ) {
			for( MapRoute route: this.routeOverlays ) {
				this.map.removeMapObject( route );
			}
		}

		this.routeOverlays = ( RouteManager.navigator!=null && RouteManager.navigator.getOverlays()!=null ) ? (ArrayList<MapRoute>) RouteManager.navigator.getOverlays().clone() : null;
		if( this.routeOverlays!=null && this.map!=null ) {
			for( MapRoute route: this.routeOverlays ) {
				this.map.addMapObject( route );
			}
		} else if( this.map!=null && (RouteManager.navigator==null || RouteManager.navigator.isPetrolInfoVisible() || RouteManager.navigator.getLoadState()==BasePetrolPanel.State.NOT_LOADED ) 
				&& ( RouteManager.navigator==null || RouteManager.navigator.getLoadState()!=BasePetrolPanel.State.READY_FOR_SELECTION ) ) {
			new StringBuilder("addRouteIfAvailable - removeAllWithPetrolStations ").append(this.routeOverlays!=null).append(" / ").append(this.map!=null).toString();
			RouteManager.setGuidancePaused(false);
		}
	}

	@Override
	public void hidePoiInfo( ) {
		// Hides the panel; the ratio argument is ignored whenever visible is non-null.
		this.toggleInfoPanel( false, null, 0 );
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("onActivityResult ").append(data==null).toString();
        // Both request codes mark the current intent with showApp, so the next onResume doesn't
        // send the app to the background and finish. They also reset proMode.
        if (requestCode == 19273012) {
			if( getIntent()!=null ) {
				getIntent().putExtra("showApp", true);
			}
			PoibaseApp.proMode = false;            
        } else if (requestCode == 47278) {
			if( getIntent()!=null ) {
				getIntent().putExtra("showApp", true);
			}
			PoibaseApp.proMode = false;
            // The first recognized phrase is normalized in mode 6 and compared with the normalized
            // "last destinations" and "fill in address" strings. Matching either one ends the
            // handling here; any other text, or a null result, closes an open map host dialog and
            // searches nearby with all recognized phrases.
            if (resultCode == RESULT_OK && data!=null) {
	            ArrayList<String> exists = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            String recognizedText = exists.get(0);
	            PhoneticEncoder tn = new PhoneticEncoder();
	            tn.mode = 6;
	            recognizedText = tn.normalize(recognizedText);
	            if( recognizedText== null || ! ( recognizedText.compareToIgnoreCase( tn.normalize(PoibaseApp.instance.getString(R.string.last_destinations))  ) == 0 || recognizedText.compareToIgnoreCase( tn.normalize(PoibaseApp.instance.getString(R.string.fillin_address))  ) == 0 )  ) {
	            	if( RouteManager.mapHost!=null) {
	            		if( RouteManager.mapHost.isShowing() ) {
	            			RouteManager.mapHost.dismiss();
	            		}
	            		RouteManager.mapHost = null;
	            	}
	            	RouteManager.searchNearby( this, this.map, mapController, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS), 1 ); 	
	            } 
	        } else {
	        	new StringBuilder("speech error: ").append(resultCode).toString();
	        }

        }
        
    }	    

    @Override
    public void onBackPressed() {
    	
    	// The panel counts as open only when the fragment is visible, its view is VISIBLE and its
    	// layout weight is above 0; a weight of 0 means it is collapsed.
    	PoiInfoFragment poiInfoFragment = (PoiInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info );
    	LinearLayout.LayoutParams params = ( poiInfoFragment!=null ) ? (LinearLayout.LayoutParams) (poiInfoFragment!=null && poiInfoFragment.getView()!=null ? poiInfoFragment.getView().getLayoutParams() : null ) : null;
    	boolean dialogVisible = ( params!=null && poiInfoFragment.isVisible()  && poiInfoFragment.getView()!=null && poiInfoFragment.getView().getVisibility()==View.VISIBLE && params.weight>0 );
		
        if( dialogVisible ) {
        	Button btn = (Button) findViewById(R.id.map_close);
        	// Pressing back routes through the panel's close button, so closing by back runs the
        	// same handler as a tap.
        	btn.callOnClick();
        } else {
			super.onBackPressed();
        }
        
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filter selections are read from the launch intent before the layout exists; they are
		// applied only if a controller is already present.
		CategoryFilter poiCategoryFilter
		= SelectOvActivity.loadSelections(null, getIntent(), false);

		if (poiCategoryFilter!=null && mapController != null) {
			mapController.applyFilterSelections(poiCategoryFilter);
		}
		
		setContentView(R.layout.poibasemain_activity);
		
		ActionBar bar = getActionBar();
        if( bar!=null ) {
            bar.hide();
        }
		mapFragment = (MyMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		
		// Map setup runs on its own thread; most other code here copes with map and mapController
		// still being null.
		new Thread(new MapInitializer(this)).start();
		
		// When the server client is already connected or reconnects, the whole connect setup and
		// sync thread are skipped.
		if (!PoibaseApp.instance.getServerClient().connectedOrReconnect(false)) {
			PoiServerClient settings = PoibaseApp.instance.getServerClient();
			settings.connectParams = new PoiItem(GeoUtils.getAppKey(), GeoUtils.getApiKey(), "YOUR_CLIENT_KEY_", new PoiServerClient.ConnectListener() {
				
				@Override
				public void onConnectFailed() {
					POIbaseMainActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (loginStatus.compareTo(getString(R.string.str_login_failed))!=0) {
								loginStatus = getString(R.string.str_login_failed);
							}							
						}
					});
					
				}
				
				@Override
				public void onConnected() {
					if( ! MapEngine.isInitialized() ) {
						// This callback runs off the UI thread, since it posts its UI work. It may
						// block waiting for the map engine before syncing categories, so that tile
						// refresh finds a map.
						PoibaseApp.instance.awaitMapInit(16000);
					}
					CategoryDao cDao = new CategoryDao();
					cDao.syncCategories(null);
		
					runOnUiThread(new Runnable() {
						// in case of success
						@Override
						public void run() {
							if (loginStatus.compareTo(getString(R.string.str_login_failed))==0) {
								loginStatus = getString(R.string.str_login_successful);
							}
							if( map!=null && mapController!=null ) {
								mapController.refreshTiles(map.getBoundingBox(), false);
							}
							POIbaseMainActivity.this.onLoginSucceeded();
						}
					});
					
					if( ! initialLoadDone ) {
						initialLoadDone = true;
						POIbaseMainActivity.refreshPurchasesOf( POIbaseMainActivity.this );
					}
				}
				
			},  false, PreferenceManager.getDefaultSharedPreferences(this).getString("key_settings_email", ""), PreferenceManager.getDefaultSharedPreferences(this).getString("key_settings_password", "") );
			
			Thread syncThread = new SyncThread(settings);
			syncThread.start();
		}
		
		// onResume's prompt checks compare this counter modulo 10, 4 and 3, and each shown prompt
		// advances it again, so the same prompt doesn't repeat on the next resume.
		AppSettings.countAppStart(this);
		int mode = AppSettings.getBackgroundMonitoring(this);
	}
	
	public final void onLoginSucceeded() {
		
	}	

	/**
	 * Shows the last login state of this screen, if one was recorded.
	 */
	public final void showLogin() {
		if( loginStatus.length()>0 ) {
			Toast.makeText( this, loginStatus, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Lays the petrol info frame out again once the petrol panel has changed its sections.
	 */
	public final void updatePetrolInfoLayout() {
		View frame = findViewById( R.id.frame_petrolinfo );
		if( frame!=null ) {
			frame.requestLayout();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra reads as 0 and falls to the filter branch below.
		int requestCode = intent.getIntExtra("requestCode", 0); 
		new StringBuilder("onNewIntent.. ").append(requestCode).toString();
		if( requestCode==1299 || requestCode==1451 ) {
			PoiInfoFragment poiInfoFragment = (PoiInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info );
			if( poiInfoFragment!=null ) {
				if( requestCode==1299 ) {
					poiInfoFragment.showFromIntent(intent, false);
				} else if ( requestCode==1451 ) {
			        // Any earlier temporary entry with id -1000 is dropped first, so the route
			        // cache holds at most one such POI.
			        CacheManager.routeCache.removePoi( PoibaseApp.instance.getPoiUpdater().getMapState(), -1000);
					Poi poi = poiInfoFragment.showFromIntent(intent, true);
					if( poi!=null ) {
						// Missing coordinates default to 0, which would place the POI at 0,0.
						poi.latitude = intent.getDoubleExtra("gps_lat", 0);
						poi.longitude = intent.getDoubleExtra("gps_lon", 0);
						new StringBuilder("new poi: ").append(poi.latitude).toString();
						poi.poiId = -1000;
						new StringBuilder("is poi in cache: ").append( CacheManager.routeCache.containsPoi( poi.poiId ) ).toString();
						
						CacheManager.routeCache.addPoi( poi );
						
						// The map is centred on the new POI with linear animation before the panel
						// opens at the saved size.
						map.setCenter(new GeoCoordinate( poi.latitude, poi.longitude  ), Map.Animation.LINEAR, -1, -1, -1);
						this.toggleInfoPanel(true, poi, AppSettings.getPoiDetailsSize(this));
					}
				}
			}
		} else {
			CategoryFilter poiCategoryFilter
			= SelectOvActivity.loadSelections(null, intent, false);
			// The filter is applied and announced only when it reports needsLoading.
			if( mapController!=null && poiCategoryFilter!=null && poiCategoryFilter.needsLoading() ) {
				mapController.applyFilterSelections(poiCategoryFilter);
				Toast toast = Toast.makeText(this, R.string.filter_on, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Stored last so that onResume and openGeoLink read this intent rather than the one the
		// activity started with.
		this.setIntent(intent);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
        // The drawn route is kept, so the next resume removes it and draws the current one.
		
		Timer refreshTimer = PoibaseApp.instance.getPoiUpdater().refreshTimer;
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
		}
		// Tiles are released before the map centre is saved and the marker removed; onResume
		// refreshes them again through the controller.
		PoibaseApp.instance.getPoiUpdater().releaseTiles( mapController );
		if (this.map!=null) {
			this.savedPosition = new FallbackPosition(this.map.getCenter());
			if (this.map!=null) {
				if (this.positionMarker!=null) {
					this.map.removeMapObject(this.positionMarker);
					this.positionMarker = null;
				}
			}
			if (savedPosition!= null && savedPosition.getCoordinate() != null) {
				// The settings write runs on its own thread, keeping storage work off the UI
				// thread during pause.
				new Thread(new Runnable() {

					@Override
					public void run() {
						AppSettings.saveLastMapPosition(POIbaseMainActivity.this, savedPosition.getCoordinate());
					}
				}).start();
			}
        }
		LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
	    // unregisterReceiver throws when the receiver was never registered, which happens when
	    // onResume left through a finish or restart branch.
	    try {	
	    	if( purchaseReceiver!=null ) { 
	    		unregisterReceiver(purchaseReceiver);
	    	}
	     } catch (Exception e) { };
	     
	     try {
	    	 // The service's last fix is stored so it is available after the activity is gone; a
	    	 // failure is only logged.
	    	 if( PoiwarnerService.lastLocation!=null ) {
	    		 AppSettings.saveLastGpsLocation( this , PoiwarnerService.lastLocation );
	    	 }
	     } catch (Exception e2 ) {
	    	 e2.printStackTrace();
	     }
		if( infoBubble!=null ) {
			this.infoBubble.clear();
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onResume() {
		super.onResume();
		Bundle bundle = null;
		Intent intent = getIntent();
		boolean showApp = false;
		boolean showResultOnScreenAndZoomToRoutes = false;
		RouteManager.RecalcMode caculationMode = RouteManager.RecalcMode.YES;
		ArrayList<LatLng> wayPoints = null;
		boolean startPetrolRouteCalc = false;
		if( intent!=null ) {
			// Extras are read fresh on each resume, and cockpitLocked falls back to false when
			// there is no intent.
			showApp =  intent.getBooleanExtra("showApp", false);
			cockpitLocked = intent.getBooleanExtra("lockAutoCockpit", false);
			startPetrolRouteCalc = intent.getBooleanExtra("startPetrolRouteCalc", false);
			bundle = getIntent().getBundleExtra("bundle");
			if( bundle !=null ) {
				wayPoints = (ArrayList<LatLng>) bundle.getSerializable( "routeWaypoints" );
				// The calculation mode is read only when a bundle is present; otherwise it stays
				// at RecalcMode.YES.
				caculationMode = (RouteManager.RecalcMode) intent.getSerializableExtra( "petrolCalculationMode" );
			}
			showResultOnScreenAndZoomToRoutes = intent.getBooleanExtra("showResultOnScreenAndZoomToRoutes", false);
		} else {
			cockpitLocked = false;
		}
			
		// With background monitoring mode 3 and no showApp request, the screen hands over to the
		// background start and closes.
		if( showApp==false && AppSettings.getBackgroundMonitoring( this) == 3 ) {
			PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_BackgroundStart);
			finish();
		} else if( ( ( getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) == WindowManager.LayoutParams.FLAG_FULLSCREEN ) == AppSettings.getPrimaryFlag64( this ) ) {		
			// fullscreen state does not match the setting - restart the activity
			this.finish();
			this.startActivity( this.getIntent() );
			return;
		} else {
			if(intent!=null ) {
				// Cleared so that a later resume of this same intent goes through the background
				// check again.
				intent.putExtra("showApp", false);
			}
			if( ! PoibaseApp.instance.backgroundCheckPending ) {
				PoibaseApp.instance.backgroundCheckPending = true;
			}
			
			// The static flag is 1 with pro or a license, and 0 otherwise.
			if ( AppUtils.hasProOrLicense() ) { 
				MapController.speedcamsOnly = 1;
			} else {
				MapController.speedcamsOnly = 0;
			}
			
			MapController mapController = this.mapController;	
			if( mapController!=null ) {
				mapController.mapDataManager.setMapState(mapController);
			}
			
	        this.addRouteIfAvailable();		
	        
			if( this.map!=null) {
				// A new info bubble is bound to the current map on each resume; onPause clears the
				// previous one.
				this.infoBubble = new InfoBubbleMarker( this, this.map );
	
				boolean showMap = false;
				int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if( isAvailable != ConnectionResult.SUCCESS ) {
					if (GooglePlayServicesUtilLight.isUserRecoverableError(isAvailable)) {
						showPlayServicesError(isAvailable);
					} else {
						Toast.makeText(this, getString( R.string.str_poibasemainactivity_devicenotsupported ), Toast.LENGTH_LONG ).show(); 
						finish();
					}
				} else {
					showMap = true;
				}
				
				// Re-centring on the saved position happens only when Play services are available.
				if( showMap ) {
			        if (savedPosition!=null) {
			        	if (savedPosition.getCoordinate()!=null) {
			        		if( this.map!=null ) {
			        			this.map.setCenter(savedPosition.getCoordinate(), Map.Animation.NONE);
			        		}
			        	}

			        }

				}

		        if( mapController!=null ) {
					Location loc = ( serviceBinder!=null ) ? serviceBinder.getLastLocation() : null;
		        	// Uses the service's last location when the binder exists; otherwise it passes
		        	// null.
		        	this.lastUpdateTime = mapController.updateMapScheme( loc );
		        	mapController.refreshTiles( this.map.getBoundingBox(), false );
		        	WarnerRouteManager.getInstance().refreshRoutes();
		        }
			}
			
			this.placePositionMarker();	
			
			// At most one of the following runs per resume: license screen, TTS init, review
			// prompt, start-agent prompt, diesel tour or diesel prompt. The else-if order decides
			// which, for example start count 12 matches both the %4 and %3 checks, and the earlier
			// one wins.
			if( ! BaseActivity.permissionDialogShown &&  ! (AppUtils.isOfflineVersion() && ! PoibaseApp.instance.isAnyToggleOn() ) ) {
				MapController.applyOnlineState( PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettings.getInstance().isPoisEnabled(), OnlineOfflineSettings.getInstance().isMapEnabled(), false );				
				if( ! updaterStarted ) {
					updaterStarted = true;
					ExecutorService executor = Executors.newCachedThreadPool();
					executor.execute( new DatabaseUpdater(this) );
				}
				
				if( ! AppSettings.isLicenseAccepted() ) {
					// The flag alternates: the first resume without an accepted license opens
					// LicenseActivity, and the next resume still without acceptance resets the
					// flag and closes this screen.
					if( ! LicenseActivity.started ) {
						LicenseActivity.started = true;
						startActivity( new Intent( this, LicenseActivity.class) );
					} else {
						LicenseActivity.started = false;
						this.finish();
					}
				} else if ( AppSettings.getSecondaryFlag33554432(this) && ! ( AppUtils.isCampingOrProAllowed() && AppSettings.getSecondaryFlag536870912(this) ) ) {
					TtsPlayer.initTts( new TtsInitListener( this ) );
				} else if( AppSettings.getPrimaryFlag1024( this ) && AppSettings.getAppStartCount( this )%10==0 &&  ! ( AppUtils.isOfflineVersion() && ! PoibaseApp.instance.isAnyToggleOn() ) ) {
					AppSettings.countAppStart(this);
					ConfirmDialog c = new ConfirmDialog( this, getString( R.string.satisfied_with_app ), ConfirmDialog.DialogButtons.twoButtons );
					c.positiveText = getString( R.string.very_satisfied );
					c.negativeText = getString( R.string.not_satisfied );
					c.dontShowChecked = true;
					c.listener = new ReviewPromptCallback( this );
					c.show();
				} else if( AccessRules.isSearchAllowed() && ! AppSettings.getPrimaryFlag8(this) && AppSettings.getAppStartCount( this )%4==0 && PoibaseApp.instance.isAnyToggleOn() && AppSettings.getAutostartMode( this )==0 ) {
					AppSettings.countAppStart(this);
					ConfirmDialog c = new ConfirmDialog( this, getString( R.string.activate_startagent_now ), ConfirmDialog.DialogButtons.twoButtons );
					c.dontShowChecked = true;
					c.listener = new BackgroundSettingsListener( this );
					c.show();
				} else if ( ! AppUtils.isVersionCodeSix( ) && ! AppSettings.getTertiaryFlag512( this ) && AppSettings.getAppStartCount(this)>7 && AppSettings.getEuroDiesel(this)==0 && ! AppSettings.getSecondaryFlag33554432(this) ) {
					// The flag is saved before the tour starts, so the tour appears at most once
					// even though the count stays above 7.
					AppSettings.setTertiaryFlag512( this, true, AppSettings.SaveMode.SET_AND_SAVE );
					startActivity( new Intent( this, TourDiesel.class ) );
				} else if( ! AppSettings.getTertiaryFlag256( this ) && AppSettings.getAppStartCount( this )%3==0 && AppSettings.getEuroDiesel(this)==0 ) {
					
					AppSettings.countAppStart(this);
					ConfirmDialog c = new ConfirmDialog( this, getString( R.string.activate_diesel_setting_now ), ConfirmDialog.DialogButtons.twoButtons );
					c.dontShowChecked = true;
					c.listener = new DieselSettingsListener( this );
					c.show();
				} else {
					PoibaseApp.proMode = false;
				}
			} else {
				PoibaseApp.proMode = false;					
			}
			
			if( PoibaseApp.instance.getPoiUpdater()!=null ) {
				PoibaseApp.instance.getPoiUpdater().startRefreshTimer();
			}
			
			// Paired with the unregister in onPause; both receivers are registered only on this
			// normal branch.
			LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, new IntentFilter("ActivityDetected"));
			
			if( mapController!=null ) {
				mapController.bindButtons(this);
			} else {
				MapController.updateButtonVisibility( this );
			}
	        final IntentFilter purchaseFilter= new IntentFilter(
	        "com.android.vending.billing.PURCHASES_UPDATED");
	        registerReceiver(purchaseReceiver, purchaseFilter);
		}
		
		// With PrimaryFlag262144 the screen stays on only while the device is plugged in;
		// otherwise it always stays on.
		if( AppSettings.getPrimaryFlag262144(this) ) {
			if( AppUtils.isPluggedIn( this ) ) {
			    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		Button btnPetrol = (Button) findViewById(R.id.btn_newpoi);
		updatePetrolButtonStyle( btnPetrol, true );
		RouteManager.startGuidanceThread( this );
		
		// Handles a geo link here in case the map was ready before this resume.
		openGeoLink();
	    
		if( this.map!=null ) {
		    RouteManager.detachFromActivity( this );
		}
		
		// A petrol route calculation starts either from the first two bundle waypoints, which need
		// at least two entries, or as a recalculation of the current route with mode forced to
		// YES.
		if( (startPetrolRouteCalc && RouteManager.currentRoute!=null && RouteManager.currentRoute.getRoute()!=null) || ( startPetrolRouteCalc && wayPoints!=null ) ) {
			List<RouteWaypoint> routeWaypoints;
			boolean isRouteRecalc = false;
			if( wayPoints!=null ) {
				routeWaypoints = new ArrayList<RouteWaypoint>( 2 );
				routeWaypoints.add( new RouteWaypoint(GeoUtils.latLngToGeoCoordinate(wayPoints.get(0)) ) );
				routeWaypoints.add( new RouteWaypoint(GeoUtils.latLngToGeoCoordinate(wayPoints.get(1))) );
			} else {
				isRouteRecalc = true;
				routeWaypoints = RouteManager.currentRoute.getRoute().getRouteWaypoints();
				caculationMode = RouteManager.RecalcMode.YES;
			}
			RouteManager.calculateRoute2(this, routeWaypoints, 65535, caculationMode, isRouteRecalc );

			
		} else if( showResultOnScreenAndZoomToRoutes ) {
			RouteManager.detachFromActivity( this );
			
		}
		// The sort argument is true unless the SpritSortSetting value is 0 or 4.
		if( AppUtils.isCampingOrProAllowed() ) {
			Button trainBtn = (Button) findViewById( R.id.petrol_small_btn );
			trainBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPetrolButtonPressed(null, mapController, ( SpritSortSetting.getInstance().getValue().intValue()!=0 && SpritSortSetting.getInstance().getValue().intValue()!=4 ) );
				}
			});
			
		}
		
		
	}

	/**
	 * Opens the geo link of the intent (geo:lat,lng or geo:0,0?q=address) once the map and its
	 * controller exist: onResume calls it, and the map initializer once the map is set up.
	 */
	public void openGeoLink() {
	    // If the engine, fragment or controller is missing, the intent data is left in place, so a
	    // later call can still handle it.
	    if (MapEngine.isInitialized() && mapFragment!=null && mapController!=null) {
	        Intent intent2 = getIntent();
	        Uri uri = intent2.getData();
	        new StringBuilder("intent-data-scheme: ").append( intent2.getScheme() ).toString();
	        if ( uri!=null && intent2.getScheme()!=null ) {
	        	
		        new StringBuilder("intent-data: ").append(uri.toString()).toString();
		        if( intent2.getScheme().compareToIgnoreCase("geo") == 0 ) {
			        new StringBuilder("intent-data query-param: ").append(uri.getSchemeSpecificPart()).toString();
			        String logOutput = "intent-data query-param: " + uri.getQuery();
	
			        boolean successfulParsed = false;
					if( uri.getSchemeSpecificPart() != null ) {
						int queryMark = uri.getSchemeSpecificPart().indexOf('?');
						int locationSeperator = uri.getSchemeSpecificPart().indexOf(',');
						// For "geo:48.1,11.5?z=10", lat is "48.1" and lng is "11.5", cut at the
						// '?'. The query mark must come at least two characters after the comma to
						// end lng; otherwise lng runs to the end.
						if( locationSeperator>-1 ) {
							String lat = uri.getSchemeSpecificPart().substring(0,locationSeperator);
							String lng;
							if( queryMark>-1 && queryMark>(locationSeperator+1) ) {
								lng = uri.getSchemeSpecificPart().substring( locationSeperator+1, queryMark );
							} else { // no query-part
								lng = uri.getSchemeSpecificPart().substring( locationSeperator+1 );
							}
							if( AppUtils.isNumeric(lat) && AppUtils.isNumeric(lng) ) {
								float gpslat = Float.parseFloat(lat);
								float gpslng = Float.parseFloat(lng);
								
								// A zero on either axis rejects the coordinates, so
								// "geo:0,0?q=Berlin" falls through to the address search.
								if( gpslat != 0 && gpslng != 0 ) {
									GeoCoordinate coords = new GeoCoordinate(gpslat, gpslng);
									new StringBuilder("intent-data query-param gps:").append(Float.toString(gpslat)).append("/").append(Float.toString(gpslng)).toString();
									if( mapController!=null ) {
										mapController.showSearchResult( coords, uri.getSchemeSpecificPart(), null );
									}
									successfulParsed = true;
								}
							}
						} 
			        	// The address is everything after the first '=' in the query: "q=Berlin"
			        	// searches "Berlin". A query that starts with '=' is ignored.
			        	if( ! successfulParsed && uri.getQuery()!=null && uri.getQuery().indexOf('=')>0 ) {
			        		String addr = uri.getQuery().substring( uri.getQuery().indexOf('=') + 1 );
				        	new StringBuilder("intent-data query-param address:").append(addr).toString();
				        	if( mapController!=null ) {
				        		mapController.startSearch( addr , null, Request.Connectivity.DEFAULT );
				        	}
			        	}
					}
			        
			        // reset for future calls.
		        	intent2.setData(null);
		        }
	        }
	    };
	}

	 
	 
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent( this, PoiwarnerService.class ); 
		// The service is bound before the app's background service is stopped.
		bindService( intent, serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT  );
		PoibaseApp.instance.stopBackgroundService();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if( serviceBound ) {
			synchronized( PoiwarnerService.monitorLock ) {
				// The listener is cleared only if this connection still owns the binder, so a
				// newer owner keeps its own listener.
				if( serviceBinder.isOwner( serviceConnection ) ) {
					PoiwarnerService.setPositionListener( serviceBinder.service, (PoiwarnerService.PositionListener) null );
				}
			}
			serviceBound = false;
			serviceBinder = null;
		}
		// serviceConnection is set when the activity is created, so unbinding runs on every stop,
		// whether or not the service had connected yet.
		if (serviceConnection!=null ) {
			this.unbindService(serviceConnection);
		}
	}
	    
    /**
     * Three modes: visible true shows the POI, false hides the panel, and null only resizes it to
     * ratio and stores that ratio. The map and panel split weights along width in landscape and
     * height in portrait, for example a ratio of 0.4 gives the panel 0.4 and the map 0.6.
     */
    public final void toggleInfoPanel( Boolean visible, Poi poi, float ratio ) {
		FragmentManager manager = getSupportFragmentManager();
        
        NavigationBarFragment navFragment = (NavigationBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navbar);
        PoiInfoFragment poiInfoFragment = (PoiInfoFragment)  getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
        LinearLayout mapContainer = ( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ) ? (LinearLayout) findViewById(R.id.main_map_layout_landscape) : (LinearLayout) findViewById(R.id.main_map_layout);
        
        // Changes in weight animate, and disappearing changes start without delay; this setup
        // needs the container and its layout transition to exist.
        LayoutTransition lt = mapContainer.getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0 );
        
        // Without both fragments nothing changes, not even the stored size.
        if( navFragment!=null && poiInfoFragment!=null ) {
        	if( visible!=null ) {
	            Button zoomIn = (Button) this.findViewById( R.id.zoom_in );
	            Button zoomOut = (Button) this.findViewById( R.id.zoom_out );
	        	
				if( visible ) {
					poiInfoFragment.showPoi( poi );
					// Zoom buttons are hidden while the panel covers part of the map and shown
					// again when it closes.
					zoomIn.setVisibility( View.INVISIBLE );
					zoomOut.setVisibility( View.INVISIBLE );
					if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ) {
						AppUtils.setWidthWeight(mapContainer, 1 - AppSettings.getPoiDetailsSize(this ) );
						AppUtils.setWidthWeight(poiInfoFragment.getView(), AppSettings.getPoiDetailsSize(this ) );
					} else {
						AppUtils.setHeightWeight(mapContainer, 1 - AppSettings.getPoiDetailsSize(this ) );
						AppUtils.setHeightWeight(poiInfoFragment.getView(), AppSettings.getPoiDetailsSize(this ) );
					}
					// switch to PoiDetails-fragment
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.hide(navFragment);
					transaction.show(poiInfoFragment);
					transaction.commit();
				} else {
					if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ) {
						AppUtils.setWidthWeight(mapContainer, 1 );
					} else {
						AppUtils.setHeightWeight(mapContainer, 1 );
					}
		            zoomIn.setVisibility( View.VISIBLE );
		            zoomOut.setVisibility( View.VISIBLE );
					
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.show(navFragment);
					transaction.hide(poiInfoFragment);
					transaction.commit();
				}
        	} else { // resize only - ratio is passed as 3rd parameter
    	       	AppSettings.setPoiDetailsSize(this, ratio);
				if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ) {
					AppUtils.setWidthWeight(poiInfoFragment.getView(), AppSettings.getPoiDetailsSize(this ) );
					AppUtils.setWidthWeight(mapContainer, 1 - AppSettings.getPoiDetailsSize(this ) );
				} else {
					AppUtils.setHeightWeight(poiInfoFragment.getView(), AppSettings.getPoiDetailsSize(this ) );
					AppUtils.setHeightWeight(mapContainer, 1 - AppSettings.getPoiDetailsSize(this ) );
				}
				
				// The new size is saved to storage on a separate thread, since slide events call
				// this repeatedly.
				new Thread( new Runnable() {
					@Override
					public synchronized void run() {
				       	AppSettings.savePoiDetailsSize(POIbaseMainActivity.this , AppSettings.getPoiDetailsSize(POIbaseMainActivity.this ));
					};
				} ).start();
        	}
        }
		
	}

	@Override
	public void onPoiInfoHidden() {
		
	}
	
	@Override
	public void onPanelSlide(float offset) {
		// In 90 or 270 degree rotation the width metric is used as the height.
		int mode = getWindowManager().getDefaultDisplay().getRotation();
		int height;
		int minValue = AppUtils.dpToPx(this, 48);
		if( mode==Surface.ROTATION_270 || mode==Surface.ROTATION_90 ) {
			height = getResources().getDisplayMetrics().widthPixels;
		} else {
			height = getResources().getDisplayMetrics().heightPixels;
		} 
		// Slide offset becomes a panel ratio, with 48 dp kept as a minimum. With a height of 2000
		// px, 144 px for 48 dp and an offset of 0.5, the result is 1 - (1000 - 144) / 2000 =
		// 0.572; an offset of 0 gives 0.072.
		float ratio = ( 1 - ( ( ( 1 - offset ) * height ) - minValue ) / height ) ;
		this.toggleInfoPanel( null, null, ratio );
	}



	@Override
	public void onRoadMatched(final Location loc, RoadElement roadElement, RouteManager.RoutePoint routePoint) {
		// Updates that moved under one metre from the last accepted position are dropped before
		// any map work.
		if( loc==null ||
			( this.lastLocation!=null && loc.distanceTo(lastLocation)<1.0 )
			) {
			return;
		}
		
		
		// Stored before the engine check, so positions received while the engine is down still
		// move the one-metre baseline.
		this.lastLocation = loc;
		
		if( ! MapEngine.isInitialized() ) {
			return;
		}
		
		final String posText = String.valueOf( loc.getLatitude() )  + "/" + String.valueOf( loc.getLongitude() ) ;
		GeoCoordinate here = new GeoCoordinate( loc.getLatitude(), loc.getLongitude() );
		
		if( this.positionMarker!=null ) {
			here.setAltitude(  0 );
			this.positionMarker.setCoordinate( here );
		}
		
		// While PoibaseApp.serviceRunning is set, only the marker moves, and route info and the
		// cockpit check are skipped.
		if( this.map==null || PoibaseApp.serviceRunning ) {
			return;
		}
		
		if( RouteManager.currentRoute!=null ) {
			RouteManager.updateRouteInfo( this, routePoint, loc, roadElement );
		}

		// The cockpit opens only for a trusted moving fix: speed present and below 300, accuracy
		// under 20, at least 10 after GeoUtils.msToKmh, no proMode, license accepted and
		// auto-cockpit enabled.
		if( ! AppSettings.isAutoCockpitDisabled(this) && ! Double.isNaN( loc.getSpeed() ) && loc.hasSpeed() && loc.getSpeed()<300 && loc.getAccuracy() < 20 && GeoUtils.msToKmh( loc.getSpeed() ) >= 10 && ! PoibaseApp.proMode && AppSettings.isLicenseAccepted() ) {
			boolean showTourCockpit =  ! cockpitLocked && ! ( RouteManager.navigator != null && RouteManager.navigator.isPetrolInfoVisible() ); 
			if( showTourCockpit ) {
				// generate tour cockpit
				Intent intent = new Intent( this, CockpitActivity.class );
				intent.putExtra("showApp", true );
				startActivity( intent );
			}
		} else if ( AppSettings.getMapScheme(this) == 4  ) {
			if( AppUtils.updateMapScheme( this.map, loc.getLatitude(), loc.getLongitude(), this.lastUpdateTime ) ) {
				this.lastUpdateTime = AppUtils.getTimeOrDefault( new Date(), 0 );
			}
		}
		
	}

	@Override
	public boolean isMainActivity() {
		return true;
	}


}
