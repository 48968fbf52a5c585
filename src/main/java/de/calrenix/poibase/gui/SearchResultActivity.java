/*
 * Shows search results as an expandable list beside a map, with a draggable divider that sets how
 * much of the screen each side gets. onCreate reads the POI ids from the intent and starts the map
 * engine. When the engine is ready, it draws the current route and starts a
 * SearchResultZoomRunnable with the ids on a worker thread. markerToPoiId and poiIdToMarker, which
 * addPoiMarker fills, link map markers to list groups: tapping a titled marker expands its group,
 * and expanding a group draws that POI's route or computes it in the background. The static fields
 * started, routeLatch, selectedRoute and routeContainer are shared by every instance of the
 * activity.
 */
package de.calrenix.poibase.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.AndroidXMapFragment;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.TrafficEvent;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.RouteManager;
import app.destinations.InfoBubbleMarker;
import app.destinations.ConfirmDialog;
import app.destinations.ConfirmDialog.ConfirmListener;
import app.destinations.ConfirmDialog.DialogButtons;
import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.gui.cockpit.SearchResultZoomRunnable;
import app.gui.cockpit.SearchResultAdapter;
import app.gui.cockpit.SearchResultAdapter.RouteItem;
import app.marker.MarkerImageHolder;
import app.poi.core.model.Poi;
import app.poi.model.FavoriteCache;
import app.poi.model.Category;
import app.settings.AppSettings;
import poi.cache.CacheManager;
import poi.cache.IconCache.IconLoadMode;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchResultActivity 
	extends BaseActivity
	implements SearchResultlistFragment.FragmentViewCreatedListener, PoiInfoFragment.PoiInfoListener, SearchBarFragment.SearchBarListener
{
	/**
	 * Set true in onStart and false in onDestroy, and also false just before this screen hands
	 * over to SearchActivity from the back button or back press.
	 */
	public static boolean started;
	/**
	 * Waited on for up to 15 seconds, off the UI thread, in onNewIntent before a marker is
	 * replaced. resetLatch must run before each wait so the await does not return at once.
	 */
	public static CountDownLatch routeLatch;
	/**
	 * Recorded on ACTION_DOWN on the divider; the move handler works from raw screen coordinates
	 * instead.
	 */
	public float touchX,touchY;
	/**
	 * True from a touch down on the divider until the matching touch up.
	 */
	public boolean dragging;
	/**
	 * Boxed elapsedRealtime of the last divider touch down; null until the first touch.
	 */
	public Long touchStartTime;
	/**
	 * Null until engine initialization succeeds, which is why the zoom buttons and onResume check
	 * it before use.
	 */
	public Map map;
	/**
	 * Created when the engine is ready and again in each onResume, and cleared in onPause.
	 */
	public InfoBubbleMarker markerHelper;
		
	public AndroidXMapFragment mapFragment = null;
	public SearchResultlistFragment resultListFragment = null;
	public boolean showFavorites;
	
	/**
	 * Position of the single expanded group, or -1 when none is expanded; the expand listener
	 * collapses the previous group, so at most one stays open through that path.
	 */
	public int expandedGroup = -1; 
	/**
	 * Marker-to-id half of a two-way index; addPoiMarker writes both halves and replaceMarker
	 * removes from both, so they stay in step.
	 */
	public java.util.Map<MapMarker, Integer> markerToPoiId = new HashMap<>();
	/**
	 * Id-to-marker half of the index, keyed by int so the lookups avoid boxing.
	 */
	public SparseArray<MapMarker> poiIdToMarker = new SparseArray<>();
			
	public SearchResultActivity() {
		super();
	}

	/**
	 * Builds a new latch instead of reusing one, so a thread already waiting on the old latch
	 * keeps waiting on that one until it is counted down or its timeout ends.
	 */
	public static void resetLatch()
	{
		routeLatch = new CountDownLatch(1);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresult_activity);

		// Without extras the id list is empty, and the zoom runnable and the favorites delete both
		// work from this list.
		ArrayList<Integer> poiIds = null;
		if (this.getIntent() != null && this.getIntent().getExtras() != null)
		{
			poiIds = this.getIntent().getExtras().getIntegerArrayList("poiids");
		}
		else 
		{
			poiIds = new ArrayList<Integer>(1);
		}
				
		// Chooses below between the delete-favorites button and the sort button.
		showFavorites = this.getIntent().getBooleanExtra("showfavorites", false);
		
		FragmentManager fm = getSupportFragmentManager();
		PoiInfoFragment pif = (PoiInfoFragment)fm.findFragmentById(R.id.fragment_poi_info);
		FragmentTransaction ft = fm.beginTransaction();
		// Hides the POI info fragment before the map exists, and the pending transaction is
		// executed right away.
		ft.hide(pif);
		ft.commit();
		fm.executePendingTransactions();

		resultListFragment = (SearchResultlistFragment) getSupportFragmentManager().findFragmentById(R.id.search_result_list_fragment);
		mapFragment = (AndroidXMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
				
		// Final copy so the engine callback and the click listeners can capture the list.
		final ArrayList<Integer> poiIdList = poiIds;

		// Initialization is asynchronous; everything that needs the map runs inside the callback,
		// and on any error only the error name is logged and map stays null.
		mapFragment.init(PoibaseApp.buildEngineContext(this), 
			new OnEngineInitListener() {
				@Override
				public void onEngineInitializationCompleted(final OnEngineInitListener.Error error)
				{		                     
				    if (error == OnEngineInitListener.Error.NONE) {
			    		map = mapFragment.getMap();
			    		markerHelper = new InfoBubbleMarker(SearchResultActivity.this, map);				   
			    		// Traffic is only configured under offline access; with the setting on,
			    		// only events of high severity are drawn.
			    		if (AppUtils.isOfflineAccess())
			    		{
			    			if (AppSettings.showTraffic.isEnabled())
			    			{    			
								map.setTrafficInfoVisible(true);
								map.getMapTrafficLayer().setDisplayFilter(TrafficEvent.Severity.HIGH);
			    			}
			    			else
			    			{
			    				map.setTrafficInfoVisible(false);
			    			}
			    		}

		    			// Positioning is started here and in onResume, and stopped in onPause and
		    			// onDestroy.
		    			PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
			    		mapFragment.getPositionIndicator().setVisible(true);
			    		mapFragment.getPositionIndicator().setAccuracyIndicatorVisible(false);

			    		// A circle marker of size 16 marks the result list's position, but only
			    		// when that position and its coordinate exist.
			    		Bitmap bmp = AppUtils.createCircleBitmap(16);

			    		Image image = new Image();
			    		image.setBitmap(bmp);
			    		
			    		if (resultListFragment != null && resultListFragment.getPosition() != null && resultListFragment.getPosition().getCoordinate() != null)
			  	  			map.addMapObject(new MapMarker(resultListFragment.getPosition().getCoordinate(), image));

			    		// Resets fragment visibility before the route and markers are drawn.
			    		removeFragments();

			    		showRoute();
			  	  		
			    		// Both indexes are emptied before the zoom runnable starts, so no markers
			    		// left from an earlier engine callback stay in them.
			    		markerToPoiId.clear();
			    		poiIdToMarker.clear();
			    		new Thread(new SearchResultZoomRunnable(SearchResultActivity.this, poiIdList)).start();
			  	  		
			  	  		MapGesture mapGesture = mapFragment.getMapGesture();
			  	  		
		  	  			mapGesture.addOnGestureListener(new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
		  	  				
		  	  	        	@Override
		  	  	        	public boolean onMapObjectsSelected(List<ViewObject> objects)
		  	  	        	{
				  	  			// Only the first titled marker in the selection is handled,
				  	  			// because the loop breaks after it; other objects are skipped.
				  	  			for (ViewObject viewObj : objects) 
				  	  			{					  	  					
				  	  				Class<?> cls = viewObj.getClass();
				  	  				// The check compares exact classes, so subclasses of MapMarker
				  	  				// and markers whose title is null are both skipped.
				  	  				if (cls != MapMarker.class || ((MapMarker)viewObj).getTitle() == null)
				  	  					continue;
				  	  							
				  	  				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				  	  				// A 50 ms vibration confirms the tap before the list and info
				  	  				// panel react.
				  	  				vibrator.vibrate(50);
				  	  				Integer poiId = markerToPoiId.get(viewObj);
				  	  				if (poiId != null)
				  	  				{
				  	  					expandGroupForPoi(poiId);
				  	  				}
				  	  							
				  	  				PoiInfoFragment pif = (PoiInfoFragment)SearchResultActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
				  	  				Poi poi = null;
				  	  							
				  	  				if (null != pif)
				  	  				{
				  	  					// The POI is looked up only when the tapped marker is in
				  	  					// the index; unknown markers still vibrate but show
				  	  					// nothing.
				  	  					if (null != poiId)
				  	  						poi  =CacheManager.routeCache.getPoi(poiId);
					  	  				  		    
					  	  				if (null != poi)
					  	  					pif.showPoi(poi);
				  	  				}
				  	  				break;
				  	  			}

				  	  			// Returning true marks the selection as handled.
				  	  			return true;
		  	  	        	}
		  	  			},
		  	  			1, false);
				    }
				    else
				    {
						DebugLog.log("** Map Exception: ", error.name());			  	
				    }
				  }
			}
		);
		
		
		ImageButton button = (ImageButton)findViewById(R.id.mapmode_button);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		    	    		
	    		AppUtils.centerMapOnLocation(SearchResultActivity.this, map, Map.Animation.LINEAR);
			}
		});

		
		FrameLayout drag = (FrameLayout)findViewById(R.id.map_reduce_button);
		// Dragging the divider changes the split between the list and the map on every move event.
		drag.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, final MotionEvent event)
			{
	  	  		if (event.getAction() == MotionEvent.ACTION_DOWN)
	  	    	{
	  	  	    	dragging = true;		  	  	    	
	  	    		touchStartTime = SystemClock.elapsedRealtime();
	  	    		touchX = event.getX();
	  	    		touchY = event.getY();
	  	    		
  	   		  	    int rotation = getWindowManager().getDefaultDisplay().getRotation();
		  	   		switch (rotation)
		  	   		{
		  	   			case Surface.ROTATION_0:
		  	   			case Surface.ROTATION_180:					
		  	   				break;
		  	   			case Surface.ROTATION_90:
		  	   			case Surface.ROTATION_270:								
		  	   				break;
		  	   		}
	  	  	    	return true;
	  	    	}
	  	  		else if (event.getAction() == MotionEvent.ACTION_UP)
	  	    	{	  	   		  	    
	  	    		dragging = false;	  	    		
	  	    		return true;
	  	    	}
	  	    	else if (event.getAction() == MotionEvent.ACTION_MOVE)
	  	    	{
		  	   		  	    int rotation = getWindowManager().getDefaultDisplay().getRotation();
			  	   			switch (rotation)
			  	   			{
			  	   			case Surface.ROTATION_0:		
			  	   			case Surface.ROTATION_180:		
		  	   					// The rotation decides the axis; a 100-pixel margin at both ends
		  	   					// keeps the divider off the screen edges. Example: with
		  	   					// heightPixels 2000 and rawY 500, split is 1 - 0.25 = 0.75, so the
		  	   					// list gets 0.75 of the weight and the zoom buttons are hidden.
		  	   					if ((event.getRawY() > 100) && (event.getRawY() < getResources().getDisplayMetrics().heightPixels - 100))
		  	   					{
		  	   						float split = 1f - (event.getRawY() / (float)getResources().getDisplayMetrics().heightPixels);
		  	   						onSplitChanged(split);
		  	   					}
			  	   				break;
			  	   			case Surface.ROTATION_90:
			  	   			case Surface.ROTATION_270:
			  	   				// Same rule along the width for the two landscape rotations.
			  	   				if ((event.getRawX() > 100) && (event.getRawX() < getResources().getDisplayMetrics().widthPixels - 100))
			  	   				{
			  	   					float split = 1f - (event.getRawX() / (float)getResources().getDisplayMetrics().widthPixels);
			  	   					onSplitChanged(split);
			  	   				}
			  	   				break;
			  	   			}
	  	    	}
	  	    	// Every touch event on the divider is consumed, including ones outside both
	  	    	// branches.
	  	    	return true;
			}
		});
		
		
		Button zoomInButton = (Button)findViewById(R.id.zoom_in);
		Button zoomOutButton = (Button)findViewById(R.id.zoom_out);

		if (zoomInButton != null)
		{
			zoomInButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Zoom steps one level at a time and stops at the map's limits; it does
					// nothing before the map exists.
					if (map != null && map.getZoomLevel() < map.getMaxZoomLevel())
					{
						map.setZoomLevel(map.getZoomLevel() + 1);
					}
				}
			});
		}

		if (zoomOutButton != null)
		{
			zoomOutButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (map != null && map.getZoomLevel() > map.getMinZoomLevel())
					{
						map.setZoomLevel(map.getZoomLevel() - 1);
					}
				}
			});
		}

		if (showFavorites)
		{
			final Button deleteButton = (Button)findViewById(R.id.deleteFavorites);
			if (deleteButton != null)
			{
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ConfirmDialog dlg = new ConfirmDialog(SearchResultActivity.this, getString(R.string.delete_all_pois_from_favorites_sure), DialogButtons.twoButtons);
						dlg.listener = new ConfirmListener()
						{
							
							@Override
							public void onPositive(Boolean data)
							{									
								// Builds a comma list of ids. Example: ids 3 and 7 give "3,7,",
								// and the substring drops the final comma to form IN (3,7). An
								// empty list runs no SQL at all.
								String where = "";
								ArrayList<Integer> ids = poiIdList;
								Iterator<Integer> it = ids.iterator();
								while (it.hasNext())
								{
									Integer i = it.next();
									where += i + ",";
								}
								
								SQLiteDatabase poiDatabase = PoibaseApp.instance.getPoiDatabase();
								if (where.length() > 0)
								{
									poiDatabase.execSQL("DELETE FROM favorites where poi_id IN ("+ where.substring(0, where.length() - 1) + ")");
								}
								
								// Removes the same ids from the in-memory favorites set so it
								// agrees with the table, then closes the screen.
								HashSet<Integer> favoritesSet = FavoriteCache.favoriteIds;
								if (null != favoritesSet)
								{
									favoritesSet.removeAll(poiIdList);
								}
								
								finish();
							}
							
							@Override
							public void onNegative(Boolean data)
							{
							}
						};
						dlg.show();
					}
				});
			}
		}
		else
		{
			// The sort button is only wired and shown when isCampingOrProAllowed returns false.
			if (!AppUtils.isCampingOrProAllowed())
			{
				final Button sortButton = (Button) findViewById(R.id.sortOrder);
				sortButton.setOnClickListener(new View.OnClickListener()
				{
				  @Override
				  public void onClick(View v)
				  {
					  // Toggles between the two orders; the background is set to the drawable of
					  // the order the next tap will switch to, and a toast names the order now in
					  // effect.
					  if (sortOrder == SortOrder.SORT_DISTANCE)
					  {
						  sortOrder = SortOrder.SORT_PRICE;
						  sortButton.setBackgroundResource(R.drawable.sort_order_distance);
						  Toast.makeText(SearchResultActivity.this, getString(R.string.sort_order_price), Toast.LENGTH_LONG).show();
					  }
					  else if (sortOrder == SortOrder.SORT_PRICE)
					  {
						  sortOrder = SortOrder.SORT_DISTANCE;
						  sortButton.setBackgroundResource(R.drawable.sort_order_price);
						  Toast.makeText(SearchResultActivity.this, getString(R.string.sort_order_distance), Toast.LENGTH_LONG).show();
					  }
					  	
					  ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
					  if (lv != null)
					  {
						  ExpandableListAdapter ad = lv.getExpandableListAdapter();
						  // The list is resorted and redrawn only when its adapter is a
						  // SearchResultAdapter.
						  if (ad instanceof SearchResultAdapter)
						  {
							  ((SearchResultAdapter)ad).sortItems();
							  ((SearchResultAdapter)ad).notifyDataSetChanged();
						  }
					  }
				  }
				});
				sortButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Finds the group for a POI by linear search, comparing each group value as an Integer id. It
	 * does nothing when no group matches or the group is already open.
	 */
	public void expandGroupForPoi(int poiId)  
	{
		ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
	    if (lv != null) 
	    {
	    	SearchResultAdapter ad = (SearchResultAdapter) lv.getExpandableListAdapter();
	    	int posId = -1;
	    	if (ad != null)
	    	{
	    		// find the group that shows this poi
	    		for (int i = 0; i < ad.getGroupCount(); i++)
	    		{
	    			if (((Integer) ad.getGroup(i)).intValue() == poiId)
	    			{
	    				posId = i;
	    				break;
	    			}
	    		}
	    	}
    		if (posId > -1)
    		{
	  			if (!lv.isGroupExpanded(posId))
	  			{
	  				lv.expandGroup(posId, true);
		    		final int lposId = posId;
		    		// The scroll is posted to the list's queue, so it runs after the expand call
		    		// has returned.
		    		lv.post(new Runnable()
		    		{
		    		    @Override
		    		    public void run() 
		    		    {
				    	    lv.setSelectionFromTop(lposId, 0);
		    		    }
		    		});
	  			}
    		}
	    }
	}
	
	/**
	 * Removes a POI's marker from the map and from both indexes, then draws it again through
	 * addPoiMarker and returns the new marker. If the POI is not in routeCache, nothing changes
	 * and null is returned; if addPoiMarker fails, the old marker is gone and null is returned.
	 */
	public MapMarker replaceMarker(int poiId)
	{
  		Poi poi = CacheManager.routeCache.getPoi(poiId);
		if (poi != null)
		{
			MapMarker mapMarker = poiIdToMarker.get(poiId);
			map.removeMapObject(mapMarker);
			poiIdToMarker.remove(poi.poiId);
			markerToPoiId.remove(mapMarker);
			addPoiMarker(poi);
			return poiIdToMarker.get(poi.poiId);
		}
		
		return null;
	}

	@Override
	public boolean isSplitEnabled()
	{
		return true;
	}

	@Override
	public Map getMap()
	{
		return map;
	}
	
	/**
	 * The highlighted route of the expanded group; the expand listener removes it from the map
	 * before it draws the next one.
	 */
	public static MapRoute selectedRoute = null;
	/**
	 * Holds transit markers for the shown route; it is created lazily and emptied before reuse
	 * rather than replaced.
	 */
	public static MapContainer routeContainer = null;

	/**
	 * With no current route, no route object or no map, the route info frame is hidden. Otherwise
	 * the route, its transit markers and its waypoint views are added, and GpsStatus navigation
	 * starts on this map.
	 */
	public void showRoute()
	{
		MapRoute mapRoute = RouteManager.currentRoute;
		if (mapRoute == null || mapRoute.getRoute() == null || map == null)
		{
			FrameLayout layout = (FrameLayout)findViewById(R.id.show_route_info);
			if (layout != null)
				layout.setVisibility(View.GONE);
			return;
		}
		
		map.addMapObject(mapRoute);
		
		if (routeContainer == null)
		{
			routeContainer = new MapContainer();
		}
		
		RouteManager.showTransitMarkers(mapRoute.getRoute(), map, routeContainer);
		RouteManager.setupRouteViews(this, mapRoute.getRoute().getRouteWaypoints());
		GpsStatus.startNavigation(map);
	}

	@Override
	public void onSearchBarFragmentViewCreated(View view)
	{
		Button backButton = (Button) view.findViewById(R.id.back_button);
		if (backButton != null)
		{
			// The touch area grows by 150 px on each side only if the button is visible when the
			// view is created. Example: a 100 by 60 hit rect becomes 400 by 360.
			final View parent = (View) backButton.getParent();
			if (backButton.getVisibility() == View.VISIBLE)
			{
				parent.post(new Runnable() {
					  // Post in the parent's message queue to make sure the parent
					  // lays out its children before we call getHitRect()
					@Override
					public void run() {
						Rect delegateArea = new Rect();
					    final Button delegate = backButton;
					    delegate.getHitRect(delegateArea);
					    delegateArea.top-=150;
					    delegateArea.left-=150;
					    delegateArea.bottom+=150;
					    delegateArea.right+=150;
					    TouchDelegate touchDelegate = new TouchDelegate(delegateArea, delegate);
					    parent.setTouchDelegate(touchDelegate);
					}
				});
			}

			backButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clears started before opening the search screen and finishing, as
					// onBackPressed does.
					started=false;
					Intent intent = new Intent(SearchResultActivity.this, SearchActivity.class);
					startActivity(intent);					
					SearchResultActivity.this.finish();
				}
			});
		}

		
		final Button calcButton = (Button)view.findViewById(R.id.calcRoutes);
		calcButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button is disabled and shows a progress animation while all routes are
				// computed on a worker thread; this method does not enable it again.
				calcButton.setEnabled(false);
				calcButton.setBackgroundResource(R.drawable.custom_progress_dialog_animation);   
				AnimationDrawable mAnimation = (AnimationDrawable)calcButton.getBackground();
		        mAnimation.start();
				
		        new Thread(new Runnable() 
		  	  	{
					@Override
					public void run()
					{
						ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
						if (lv != null && lv.getExpandableListAdapter() instanceof SearchResultAdapter) 
						{
							SearchResultAdapter ad = (SearchResultAdapter) lv.getExpandableListAdapter();
							// -1 is passed here, while the expand listener passes one POI's id.
							ad.calculateAllRoutes(-1);
						}
		  	  		}
				}).start();

			}
		});
		
		
		Button routeSettingsButton = (Button)view.findViewById(R.id.routeSettings);
		if (routeSettingsButton != null)
		{
			routeSettingsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ArrayList<RouteItem> routeItems = null;
					SearchResultAdapter ad = null;
					ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
					if (lv != null && lv.getExpandableListAdapter() instanceof SearchResultAdapter) 
					{
						ad = (SearchResultAdapter) lv.getExpandableListAdapter();
						routeItems = ad.items;
					}
					
					if (routeItems != null)
					{
						// Every item's route is set to null, so the next expanded group takes the
						// branch that centers on the POI and computes routes again.
						Iterator<RouteItem> it = routeItems.iterator();
						while (it.hasNext())
						{
							RouteItem item = it.next();
							item.route = null;
						}
						ad.notifyDataSetChanged();
					}

					Intent intent = new Intent(PoibaseApp.instance, OptionsDetailsActivity.class);
					intent.putExtra("ITEM", 13);
					SearchResultActivity.this.startActivity(intent);
				}
			});
		}
		
		Button returnButton = (Button)view.findViewById(R.id.asDestination);
		if (returnButton != null)
		{
			returnButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// This button only shows a hint to pick an entry first.
					AppUtils.showInfoDialog(SearchResultActivity.this, getString(R.string.first_select_entry));
				}
			});
		}
	}
	

	@Override
	public void onStart()
	{
		super.onStart();
		started=true;
	}
		
	@Override
	public void onStop()
	{
		super.onStop();
	}

					
	@Override
	public void onDestroy() {
		started=false;
		// Positioning is stopped only when the engine was initialized and the manager exists; the
		// position indicator is then hidden.
		if (MapEngine.isInitialized() && PositioningManager.getInstance() != null)
		{
			PositioningManager.getInstance().stop();
			if (mapFragment != null && mapFragment.getPositionIndicator() != null)
			{
				mapFragment.getPositionIndicator().setVisible(false);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (MapEngine.isInitialized())
		{
			// Stops positioning and clears the info bubbles while the screen is paused.
			PositioningManager.getInstance().stop();
		}
		
		if (markerHelper != null)
		{
			markerHelper.clear();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (map != null)
		{
			// A new helper is made because onPause cleared the old one, and positioning, which
			// onPause stopped, starts again.
			markerHelper = new InfoBubbleMarker(this, map);
			PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent == null)
			return;
		
		int requestCode = intent.getIntExtra("requestCode", 0);
		// 1299 marks a result coming back from the POI info screen. Any other intent waits for the
		// route latch on a worker thread, so the screen stays responsive, and then redraws the
		// marker for "poiid", which defaults to 0 when it is missing, on the UI thread.
		if (requestCode != 1299)
		{
			final Bundle extras = intent.getExtras();
			new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					if (routeLatch != null)
					{
						try {
							// Waits at most 15 s; on a timeout or an exception the marker is still
							// redrawn, and with no latch there is no wait at all.
							routeLatch.await(15000L, java.util.concurrent.TimeUnit.MILLISECONDS);
						} catch (Exception e) {}
					}

					if (null != extras)
					{
						final int poiId = extras.getInt("poiid");
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								replaceMarker(poiId);
							}
						});
					}
				}
			}).start();
		}
		else
		{
			PoiInfoFragment pif = (PoiInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
			if (pif != null)
			{
				pif.handleIntent(intent, false);
				// After the info screen handled the intent, the marker of the expanded group is
				// redrawn, using the list found inside the fragment's view.
				if (expandedGroup != -1)
				{
					if (pif.getView() != null)
					{
						ExpandableListView lv = (ExpandableListView) pif.getView().findViewById(R.id.list);
						if (lv != null)
						{
							SearchResultAdapter ad = (SearchResultAdapter) lv.getExpandableListAdapter();
							int poiId = (Integer)ad.getGroup(expandedGroup);
							replaceMarker(poiId);
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void removeFragments()
	{			
		// Shows the search bar and result list and hides pif. The transaction is committed,
		// then pending ones are executed at once.
		SearchBarFragment sbf = (SearchBarFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_searchbar);
		FragmentManager fm = getSupportFragmentManager();
		PoiInfoFragment pif = (PoiInfoFragment)fm.findFragmentById(R.id.fragment_poi_info);
		SearchResultlistFragment srf = (SearchResultlistFragment)fm.findFragmentById(R.id.search_result_list_fragment);
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(sbf);
		ft.hide(pif);
		ft.show(srf);
		// commitAllowingStateLoss does not throw when the state is already saved, so this can also
		// run from the engine callback.
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}


	/**
	 * Wires the result list so that expanding a group selects its POI on the map.
	 */
	@Override
	public void onFragmentViewCreated(View view)
	{
		ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.list);
		if (lv != null) 
		{
			lv.setOnGroupExpandListener(new OnGroupExpandListener() 
			{
				@Override
				public void onGroupExpand(int groupPosition) 
				{
				  	if (expandedGroup != -1 &&
				  		expandedGroup != groupPosition)
				  	{
				  		// Collapses the previously open group, which keeps expandedGroup pointing
				  		// at the single open one.
				  		lv.collapseGroup(expandedGroup);
				  	}

				  	expandedGroup = groupPosition;
				
				  	int poiId;
				  	Poi poi = null;
				  	
				  	if (lv.getExpandableListAdapter() instanceof SearchResultAdapter)
				  	{
					  	// The POI id comes from the adapter's item at the expanded position; with
					  	// any other adapter the listener stops here.
					  	poiId = ((SearchResultAdapter)lv.getExpandableListAdapter()).items.get(groupPosition).poiId;
					  	poi = CacheManager.routeCache.getPoi(poiId);
				  	}
				  	else
				  		return;
				  	
					if (poi != null && map != null)
					{									
						RouteItem ri = ((SearchResultAdapter)lv.getExpandableListAdapter()).items.get(groupPosition);
						// The old highlighted route and all transit markers are removed before the
						// new group's route is drawn.
						if (selectedRoute != null)
						{
							map.removeMapObject(selectedRoute);
						}
	
						if (routeContainer != null)
						{
							routeContainer.removeAllMapObjects();
						}
						else
						{
							routeContainer = new MapContainer();
						}
						
						if (ri.route != null)
						{
							selectedRoute = new MapRoute(ri.route);
							// The selected route is drawn in orange at alpha 200 of 255, over the
							// base route.
							selectedRoute.setColor(Color.argb(200, 245, 124, 0));
							map.addMapObject(selectedRoute);
							RouteManager.showTransitMarkers(ri.route, map, routeContainer);
							// With auto-zoom off, only the center moves to the POI; otherwise the
							// view fits the route's bounding box.
							if (AppSettings.searchAutoZoomOff.isEnabled())
							{
								map.setCenter(new GeoCoordinate(poi.latitude, poi.longitude), Map.Animation.LINEAR, -1, -1f, -1f);
							}
							else
							{
								map.zoomTo(ri.route.getBoundingBox(), Map.Animation.LINEAR, -1);
							}
							
							MapMarker marker = poiIdToMarker.get(poiId);
							if (marker != null && markerHelper != null)
							{
								// The bubble is shown unless the helper reports it is already near
								// this marker.
								if (!markerHelper.isNearMarker(marker))
									markerHelper.show(marker);
							}
						}
						else
						{
							// With no route yet, the map centers on the POI while routes are
							// computed for this POI on a worker thread, and the bubble is shown
							// once that call returns.
							map.setCenter(new GeoCoordinate(poi.latitude, poi.longitude), Map.Animation.LINEAR, -1, -1f, -1f);
					  		new Thread(new Runnable() 
					  	  	{
								@Override
								public void run()
								{
						  	  		SearchResultAdapter srAdapter = (SearchResultAdapter) lv.getExpandableListAdapter();
						  	  		srAdapter.calculateAllRoutes(poiId);
						  	  		MapMarker marker = poiIdToMarker.get(poiId);
						  	  		if (marker != null && markerHelper != null)
						  	  			markerHelper.show(marker);
				  	  			}
							}).start();
						}
					}
				}
			});
		}
	}
		
	
	/**
	 * Converts dp to pixels, rounding by adding 0.5 before truncation. Example: at density 2.625,
	 * 49 dp gives 128.625 + 0.5 = 129.125, so 129.
	 */
	public int dpToPx(float dp)
	{
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int px = (int)(dp * metrics.density + 0.5f);
	    return px;
	}
		

	/**
	 * Places the group indicator 16 to 49 dp from the right edge of the display. Example: width
	 * 1080 at density 2.625 gives bounds 951 to 1038. API 18 and above use the relative variant.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
	    if (lv != null) 
	    {
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        int width = metrics.widthPixels;
	        if (Build.VERSION.SDK_INT < 18)
	        {
		        lv.setIndicatorBounds(width - dpToPx(49), width - dpToPx(16));
	        }
	        else
	        {
		        lv.setIndicatorBoundsRelative(width - dpToPx(49), width - dpToPx(16));	        	
	        }
	    }
	}
	
	/**
	 * Returns false and adds nothing when the POI or its category list is null, when no icon can
	 * be found even after a load into the cache, when the scale is negative, or when decorate
	 * returns null.
	 */
	public final boolean addPoiMarker(Poi poi)
	{
		if (poi == null || poi.categoryIds == null)
			return false;
		
		//create icon				
		MarkerImageHolder markerImage = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));							

		if (markerImage == null)
		{
			CacheManager.iconCache.loadIcon(poi.categoryIds.get(0), IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
			markerImage = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));							
		}
		
		if (markerImage == null)
			return false;

		// The icon scale setting is capped at 5 and then rejected if negative.
		int scale = Math.min(AppSettings.iconScale, 5);
		if (scale < 0)
		{
			return false;
		}
		
		// The icon is taken from the first category id, but it is resized for the primary
		// category.
		Image bmp = CacheManager.iconCache.resizeImage(poi.getPrimaryCategory(), markerImage.image, scale);
		Image image = poi.decorate(bmp, false);
		if (image == null)
			return false;

		MapMarker mapMarker = new MapMarker(new com.here.android.mpa.common.GeoCoordinate(poi.latitude, poi.longitude), image);
		
				  		
		Category category = poi.getPrimaryCategory();

		// Promoted POIs are drawn at z-index 500; others use their primary category's icon
		// priority, or keep the default when there is none.
		if (poi.isPromoted())
		{
			mapMarker.setZIndex(500);
		}
		else
		{
			if (category != null)
			{
				mapMarker.setZIndex(category.iconPriority);
			}
		}

		// The title is the name, or the status text when the name is empty, cut to 30 characters
		// plus "...". Example: a 45-character name becomes a 33-character title. With neither, no
		// title is set.
		if (poi.getNameOrEmpty() != null && poi.getNameOrEmpty().length() > 0)
		{
			if (poi.getNameOrEmpty().length() > 30)
			{			  			
				mapMarker.setTitle(poi.getNameOrEmpty().substring(0, 30) + "...");
			}
			else
			{
				mapMarker.setTitle(poi.getNameOrEmpty());
			}
		}
		else if (poi.getStatusText() != null && poi.getStatusText().length() > 0)
		{
  			if (poi.getStatusText().length() > 30)
  			{
  				mapMarker.setTitle(poi.getStatusText().substring(0, 30)+"...");
  			}
  			else
  			{
  				mapMarker.setTitle(poi.getStatusText());
  			}
		}
		
		// Both indexes are updated before the marker is added to the map.
		poiIdToMarker.put(poi.poiId, mapMarker);
		markerToPoiId.put(mapMarker, poi.poiId);
		
		map.addMapObject(mapMarker);

		return true;
	}

	@Override
	public void onPoiInfoDismissed() {
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onBackPressed()
	{
		PoiInfoFragment pif = (PoiInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_poi_info);
		
		// When the info fragment and its view are both visible, back acts like the map close
		// button; otherwise it returns to the search screen.
		if (pif != null && pif.getView() != null && pif.isVisible() && pif.getView().getVisibility() == View.VISIBLE)
		{
			Button button = (Button)findViewById(R.id.map_close);
			button.callOnClick();
		}
		else
		{
			started=false;
			startActivity(new Intent(this, SearchActivity.class));
			finish();
		}
	}
	
	@Override
	public void onContentChanged()
	{	
	}

	
	@Override
	public void onSplitChanged(float ratio)
	{	
		Button zoomIn = (Button) findViewById(R.id.zoom_in);
		Button zoomOut = (Button) findViewById(R.id.zoom_out);
		// Zoom buttons are hidden when the list takes more than half of the split.
		if (ratio > .5)
		{
			zoomIn.setVisibility(View.INVISIBLE);
			zoomOut.setVisibility(View.INVISIBLE);
		}
		else
		{
			zoomIn.setVisibility(View.VISIBLE);
			zoomOut.setVisibility(View.VISIBLE);
		}
		FrameLayout frame1 = (FrameLayout) findViewById(R.id.searchresultlistframe);
		FrameLayout frame2 = (FrameLayout) findViewById(R.id.map_frame);
		
		// give the list frame the weight 'ratio' and the map frame
		// the weight (1-ratio)
		splitRatio = ratio;
		// Orientation here comes from the configuration, while the divider chose its axis from the
		// display rotation. The list frame gets weight ratio and the map gets 1 - ratio, so 0.75
		// gives 0.75 and 0.25.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			AppUtils.setWidthWeight(frame1, splitRatio);
			AppUtils.setWidthWeight(frame2, 1 - splitRatio);
		}
		else
		{
			AppUtils.setHeightWeight(frame1, splitRatio);
			AppUtils.setHeightWeight(frame2, 1 - splitRatio);
		}
	}
		
	/**
	 * Starts as an even split and holds the last ratio passed to onSplitChanged.
	 */
	public float splitRatio = .5f;
	
	public enum SortOrder
	{
		SORT_DISTANCE, SORT_PRICE
	}
	/**
	 * Starts at distance and is toggled only by the sort button.
	 */
	public SortOrder sortOrder = SortOrder.SORT_DISTANCE;

}
