/*
 * Shows search-result POIs as an expandable list, one group row per POI with a single detail child
 * row, and works out distances and routes to them. The constructor gives each RouteItem a
 * straight-line distance from the origin and sorts the list. calculateAllRoutes then builds a
 * two-waypoint RoutePlan for each item that has no route yet, marks it as calculating, and sends
 * it to UMRouter or to calculateRouteWithFallback. Successful callbacks go through
 * applyRouteResult, which swaps in the route length, re-sorts and keeps the expanded group open.
 * notifyDataSetChanged then redraws the rows through getGroupView. The items list,
 * CacheManager.routeCache and the activity's sortOrder and expandedGroup are shared across these
 * paths.
 */
package app.gui.cockpit;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.RoutingZone;
import com.here.android.mpa.routing.UMCalculateResult;
import com.here.android.mpa.routing.UMRouter;
import com.here.android.mpa.urbanmobility.ErrorCode;

import de.calrenix.poibase.gui.PoiInfoFragment;
import de.calrenix.poibase.gui.SearchBarFragment;
import de.calrenix.poibase.gui.SearchResultActivity;
import de.calrenix.poibase.gui.SearchResultlistFragment;

import app.destinations.AppUtils;
import app.destinations.DestinationDbHelper;
import app.destinations.FallbackPosition;
import app.destinations.GeoUtils;
import app.destinations.RouteManager;
import app.marker.MarkerImageHolder;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.settings.AppSettings;
import app.settings.zone.EnvironmentZoneSetting.EnvironmentZoneHolder;
import app.util.DebugLog;
import poi.cache.CacheManager;
import poi.cache.IconCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchResultAdapter extends BaseExpandableListAdapter {

	/**
	 * Backs the groups in display order. sortItems reorders it in place, so a group position
	 * points at a different POI after each sort.
	 */
	public ArrayList<RouteItem> items;

    /**
     * Supplies the inflater, resources, sort order, expanded group index, fragments and list view
     * used throughout the adapter.
     */
    public final SearchResultActivity activity;
	/**
	 * Start waypoint for every route plan and the reference point for the straight-line distances
	 * set in the constructor.
	 */
	public FallbackPosition origin;

	public boolean showPriceColumn = false;

	/**
	 * Per-POI row state. poiId keys into CacheManager.routeCache, route holds the computed route,
	 * and the calculating and failed flags decide whether a row shows the progress animation or
	 * the error text.
	 */
	public static class RouteItem {

		public Integer poiId;
		public Route route;

		/**
		 * In metres. It starts as the straight-line distance and is replaced by the route length
		 * once a route arrives. It is the secondary sort key.
		 */
		public Integer distance;

		/**
		 * A value of -1 means no price and sorts last in price order.
		 */
		public float price;

		/**
		 * Set to true before a route request is sent and cleared by the callback, whether the
		 * request succeeds or fails.
		 */
		public boolean calculating;
		public boolean failed;

	}

	// constructor
	public SearchResultAdapter(SearchResultActivity activity, ArrayList<RouteItem> items, FallbackPosition origin) {
		this.activity = activity;

        // The activity-level price column header is shown or hidden only here. The layout may not
        // contain it, hence the null check.
        LinearLayout pricecol = (LinearLayout) activity.findViewById(R.id.showpricecolumn);
        if (pricecol != null) {
            if (showPriceColumn) pricecol.setVisibility(View.VISIBLE);
            else pricecol.setVisibility(View.GONE);
        }

		this.items = items;
		// brute force distance ermitteln ...
		this.origin = new FallbackPosition(origin);

		for (RouteItem item : items) {
			Poi poi = CacheManager.routeCache.getPoi(item.poiId);
			// A POI missing from the cache, or an origin without a coordinate, gets distance 0,
			// which places that POI first when sorting by distance.
			if (poi == null || this.origin == null || this.origin.getCoordinate() == null) {
				item.distance = 0;
				continue;
			}
			GeoCoordinate from = this.origin.getCoordinate();
			GeoCoordinate to = new GeoCoordinate( poi.latitude, poi.longitude);

			// distanceBetween writes the distance into results[0] and the initial and final
			// bearings into results[1] and results[2], so three slots hold everything it writes.
			// The int cast truncates, e.g. 1234.9 m becomes 1234.
			float results[] = new float[3];
			Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
			item.distance = (int) results[0];
		}

		sortItems();
	}

	public void sortItems() {
		// Universal Comparator
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				RouteItem o1 = (RouteItem) arg0;
				RouteItem o2 = (RouteItem) arg1;

				if (activity.sortOrder == SearchResultActivity.SortOrder.SORT_PRICE) {
					if (o1.price != o2.price) {
						if (o1.price==-1) return 1;
						else if (o2.price==-1) return -1;
						else
						return (int) ((o1.price*1000.0)-(o2.price*1000.0));
					}
				}
				// Distance order, and price order when prices are exactly equal, sorts by
				// ascending metres.
				return (o1.distance - o2.distance);
			}
		});
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has one child, so the child's value is simply the group's POI id.
		return items.get(groupPosition).poiId;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * The detail row only gets a background. Promoted POIs alternate two translucent blue shades
	 * by group parity, and all others use sa_green, matching the expanded group row above.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.poi_list_detail_item,	null);

			holder = new ChildViewHolder();

			Button detailButton = (Button) convertView.findViewById(R.id.open_details);

			convertView.setTag(holder);
		}

        // Looked up on every bind because recycled rows can be reused for a different POI.
        Poi poi = CacheManager.routeCache.getPoi(items.get(groupPosition).poiId);
        if (poi != null && poi.isPromoted()) {

            if ( (groupPosition % 2) == 0) convertView.setBackgroundColor(Color.argb(128, 50, 200, 255));
            else convertView.setBackgroundColor(Color.argb(160, 50, 200, 255));

        } else convertView.setBackgroundColor(activity.getResources().getColor(R.color.sa_green));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Exactly one child per group: the detail row shown while the group is expanded.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition).poiId;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// With no stable ids, the list does not rely on the constant 0 ids returned above.
		return false;
	}

	public static class ChildViewHolder {

	}

	/**
	 * Caches the row's view lookups so that recycled rows skip findViewById.
	 */
	public static class GroupViewHolder {
		public ImageView iconView; // Bild des POI
		public TextView labelView; // Name des POI
		public TextView detailView; // Details des POI
		public TextView distanceView; // Entfernung zum POI
		public Button detailButton; // Details des POI anzeigen

		public TextView timeView; // Fahrzeit zum POI

		public ImageView animationView;

        public LinearLayout priceColumn; // price column
        public TextView priceView; // price of POI
        public TextView priceEuroView; // euro of POI

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Binds a group row from the cached POI and its RouteItem: icon, name, price, status,
	 * distance, travel time, colours by expanded and promoted state, progress or error state, and
	 * the click handlers. Every colour and visibility is set explicitly because convertView may
	 * still carry another row's state.
	 */
	@Override
	public View getGroupView(final int position, final boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder holder;

		// A fresh view is inflated and its holder stored as the tag. A recycled view reuses the
		// tagged holder.
		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.poi_list_item,	null);
			holder = new GroupViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.poiicon);
			holder.labelView = (TextView)convertView.findViewById(R.id.label);
			holder.detailView = (TextView)convertView.findViewById(R.id.detail);
			holder.distanceView = (TextView)convertView.findViewById(R.id.distance);

			holder.detailButton = (Button) convertView.findViewById(R.id.open_details);

			holder.timeView = (TextView)convertView.findViewById(R.id.time);

			holder.animationView = (ImageView) convertView.findViewById(R.id.animation);

            holder.priceView = (TextView) convertView.findViewById(R.id.poiprice);
            holder.priceEuroView = (TextView) convertView.findViewById(R.id.poipriceeuro);
            holder.priceColumn = (LinearLayout) convertView.findViewById(R.id.showpricecolumn);

			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		Poi poi = CacheManager.routeCache.getPoi(items.get(position).poiId);
		// A POI not in routeCache leaves the row with whatever it was last bound to.
		if (poi == null) return convertView;

		MarkerImageHolder imgHolder = null;
            // The icon is keyed by the first category id. On a cache miss it is loaded with
            // SAVE_AND_LOAD_TO_CACHE and read again. If it is still missing, the image view keeps
            // its previous bitmap.
            if (poi.categoryIds != null) imgHolder = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));
            if (imgHolder == null && poi.categoryIds != null) {
                CacheManager.iconCache.loadIcon(poi.categoryIds.get(0), IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
                imgHolder = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));
            }
            if (imgHolder != null) {
	    		holder.iconView.setImageBitmap(CacheManager.iconCache.resizeImage(poi.getPrimaryCategory(), imgHolder.image, 3).getBitmap());
        }

        // An empty name, or the literal text "null" in any case, falls back to the first
        // category's name from poiCache. If that is also missing, the label is left unchanged.
        if (poi.getNameOrEmpty() != null && poi.getNameOrEmpty().length() > 0 && poi.getNameOrEmpty().compareToIgnoreCase("null")!=0)
            holder.labelView.setText(poi.getNameOrEmpty());
        else {
            Category poi2 = null;
                if (poi.categoryIds != null) poi2 = CacheManager.poiCache.getPoi(poi.categoryIds.get(0));
            if (poi2 != null) holder.labelView.setText(poi2.name);
        }

        float numLabel = poi.getNumericLabel();
        String priceText = "";
        // A numeric label of -1 or lower means no price, and the price column is hidden. In
        // per-litre mode Float.toString prints the raw value, e.g. 1.659 gives "1.659".
        if (numLabel > -1) {
            if (AppSettings.pricePerTankFilling.isEnabled() == true) {
                // In tank-filling mode the price per litre is multiplied by the tank size and
                // rounded to whole euros. For example, 1.659 × 50 gives 83 €.
                priceText = Math.round(numLabel * AppSettings.tankFillingSize) + " \u20ac";
                holder.priceEuroView.setText(AppSettings.tankFillingSize + " Liter");
            } else {
                priceText = Float.toString(numLabel);
                holder.priceEuroView.setText(R.string.euro_per_liter);
            }

            holder.priceView.setText(priceText);
            holder.priceColumn.setVisibility(View.VISIBLE);
        } else holder.priceColumn.setVisibility(View.GONE);

        holder.detailView.setText(poi.getStatusText());

		// Shows the straight-line distance until applyRouteResult replaces it with the route
		// length.
		holder.distanceView.setText(GeoUtils.formatDistance(items.get(position).distance));

		// Bei noch kalulierender Route Progress Animation anzeigen ...
		if (!items.get(position).calculating) {
			holder.animationView.setVisibility(View.GONE);
		}

		// Route gefetcht ...
		if (items.get(position).route != null) {

            // In seconds. The traffic-inclusive estimate is used only with offline access and
            // trafficCalc 1 or 2. Every other case uses the estimate without traffic.
            int travelTime = 0;
			if (AppUtils.isOfflineAccess() == true) {
				if (AppSettings.trafficCalc == 2)
					travelTime = items.get(position).route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
				else if (AppSettings.trafficCalc == 1)
					travelTime = items.get(position).route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
				else travelTime = items.get(position).route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
			} else travelTime = items.get(position).route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();

			// Formats the time as HH:MM with seconds dropped, e.g. 5430 s gives hours 1 and
			// minutes 90−60 = 30, shown as "01:30". Hours are not capped, so 100000 s shows
			// "27:46".
			holder.timeView.setText(String.format(Locale.GERMANY,"%02d:%02d",
					TimeUnit.SECONDS.toHours(travelTime),
					TimeUnit.SECONDS.toMinutes(travelTime) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(travelTime))));
		}

		// abwechselnde Hintergrundfarbe für nicht ausgewählte Zeilen...
		if (isExpanded) {
			if (poi.isPromoted()) {
				if ( (position % 2) == 0) convertView.setBackgroundColor(Color.argb(128, 50, 200, 255));
				else convertView.setBackgroundColor(Color.argb(160, 50, 200, 255));

				// Travel time is shown only once a route exists. Until then the distance is
				// coloured green to mark it as straight-line.
				if (items.get(position).route == null) {
					holder.distanceView.setTextColor(activity.getResources().getColor(R.color.sa_green));
					holder.timeView.setVisibility(View.GONE);
				} else {
					holder.distanceView.setTextColor(activity.getResources().getColor(R.color.material_orange_700));
					holder.timeView.setTextColor(activity.getResources().getColor(R.color.material_orange_700));
					holder.timeView.setVisibility(View.VISIBLE);
				}
				holder.labelView.setTextColor(Color.BLACK);
                holder.priceView.setTextColor(Color.BLACK);
                holder.priceEuroView.setTextColor(Color.BLACK);
				holder.detailView.setTextColor(Color.GRAY);
			} else {
				convertView.setBackgroundColor(activity.getResources().getColor(R.color.sa_green));

				if (items.get(position).route == null) {
					holder.distanceView.setTextColor(Color.WHITE);
					holder.timeView.setVisibility(View.GONE);
				} else {
					holder.distanceView.setTextColor(activity.getResources().getColor(R.color.material_orange_500));
					holder.timeView.setTextColor(activity.getResources().getColor(R.color.material_orange_500));
					holder.timeView.setVisibility(View.VISIBLE);
				}
				holder.labelView.setTextColor(Color.WHITE);
                holder.priceView.setTextColor(Color.WHITE);
                holder.priceEuroView.setTextColor(Color.WHITE);
				holder.detailView.setTextColor(Color.LTGRAY);
			}

			holder.detailView.setSingleLine(false);

			holder.detailButton.setVisibility(View.VISIBLE);
		} else {
			// Collapsed rows alternate white and light grey by position, with promoted rows
			// keeping their blue. The status is limited to one line and the details button is
			// hidden.
			if (poi.isPromoted()) {
				if ( (position % 2) == 0) convertView.setBackgroundColor(Color.argb(128, 50, 200, 255));
				else convertView.setBackgroundColor(Color.argb(160, 50, 200, 255));
			} else {

				if ( (position % 2) == 0) convertView.setBackgroundColor(Color.WHITE);
				else convertView.setBackgroundColor(Color.parseColor("#eeeeee"));
			}

			if (items.get(position).route == null) {
				holder.distanceView.setTextColor(activity.getResources().getColor(R.color.sa_green));
				holder.timeView.setVisibility(View.GONE);
			} else {
				holder.distanceView.setTextColor(activity.getResources().getColor(R.color.material_orange_700));
				holder.timeView.setTextColor(activity.getResources().getColor(R.color.material_orange_700));
				holder.timeView.setVisibility(View.VISIBLE);
			}
			holder.labelView.setTextColor(Color.BLACK);
            holder.priceView.setTextColor(Color.BLACK);
            holder.priceEuroView.setTextColor(Color.BLACK);
			holder.detailView.setTextColor(Color.GRAY);

			holder.detailView.setSingleLine(true);

			holder.detailButton.setVisibility(View.GONE);
		}

		// Runs after the colour block so that the progress animation and the error state override
		// it. A failed item shows "FEHLER" in red in the time field, replacing any travel time set
		// above.
		if (items.get(position).calculating) {
			holder.animationView.setVisibility(View.VISIBLE);
			holder.animationView.setBackgroundResource(R.drawable.custom_progress_dialog_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) holder.animationView.getBackground();
			frameAnimation.start();
		} else {
			holder.animationView.setVisibility(View.GONE);
			if (items.get(position).failed == true) {
				holder.timeView.setText("FEHLER");
				holder.timeView.setTextColor(activity.getResources().getColor(R.color.material_red_600));
				holder.timeView.setVisibility(View.VISIBLE);
			}

		}

		// Set again on every bind so the listener captures this row's POI. The click hides the
		// search bar and result list and shows the POI info fragment.
		holder.detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
                SearchBarFragment f = (SearchBarFragment)fm.findFragmentById(R.id.fragment_searchbar);
                PoiInfoFragment d = (PoiInfoFragment)fm.findFragmentById(R.id.fragment_poi_info);
                SearchResultlistFragment resultListFragment = (SearchResultlistFragment)fm.findFragmentById(R.id.search_result_list_fragment);

                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();

                ft.hide(f);
                ft.hide(resultListFragment);
                ft.show(d);
                ft.commit();

                // Commits the transaction at once, so the info fragment is already shown when
                // showPoi fills it.
                fm.executePendingTransactions();

                d.showPoi(poi);
			}
		});

		// The destination button is looked up on the activity rather than in the row, so the most
		// recently bound expanded row owns its listener.
		if (isExpanded) {
			Button asDestinationButton = (Button) activity.findViewById(R.id.asDestination);
			if (asDestinationButton != null) asDestinationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isExpanded) {
						SearchResultActivity rActivity = activity;

						// Without a last known location the click does nothing. Otherwise it opens
						// the route action menu from that location to the POI and stores the POI
						// as a destination stamped with the current time.
						Location mLocation = AppUtils.getLastLocation();
						if (mLocation != null) {
                            activity.getMap();

                            AppUtils.showRouteActionMenu(rActivity, mLocation.getLatitude(), mLocation.getLongitude(), poi.latitude, poi.longitude);

                            DestinationDbHelper dbHelper = new DestinationDbHelper(SearchResultAdapter.this.activity);
                            dbHelper.saveDestination(dbHelper.createDestination(poi.longitude, poi.latitude, poi.getNameOrEmpty(), System.currentTimeMillis()));
                        }
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Stores the calculated route (or the route of the UM result) in the item,
	 * re-sorts the list and keeps the expanded group open.
	 */
	public final void applyRouteResult(RouteItem item, Poi poi, Route route, UMCalculateResult result) {

		// Clears any earlier failure, since this call always comes from a successful calculation.
		item.failed = false;

		DebugLog.message("old Distance: ").append(item.distance).append(" / ").append(poi.getNameOrEmpty()).toString();
		// A core-router route is used directly. A UM result contributes its first entry,
		// preferring the UM route and otherwise that entry's plain route.
		if (route != null) {
			item.distance = route.getLength();
			item.route = route;
		} else {
			if (result.getResults().get(0).getUMRoute() != null) {
				item.distance = result.getResults().get(0).getUMRoute().getLength();
				item.route = result.getResults().get(0).getUMRoute();
			} else {
				item.distance = result.getResults().get(0).getRoute().getLength();
				item.route = result.getResults().get(0).getRoute();
			}
		}

		// Remembers which POI sits in the expanded group before sorting, because the new distance
		// can move it to another position.
		int foo = -1;
		if (activity != null && activity.expandedGroup != -1) {
			foo = items.get(activity.expandedGroup).poiId;
		}

		sortItems();

		if (activity != null && activity.expandedGroup != -1) {
			// If another POI now occupies the expanded position, the remembered POI is expanded
			// again by id. Otherwise collapsing and re-expanding the same position refreshes its
			// child row.
			if (foo != -1 && items.get(activity.expandedGroup).poiId != foo) {
				activity.expandGroupForPoi(foo);
			} else {
				ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.list);
				listView.collapseGroup(activity.expandedGroup);
				listView.expandGroup(activity.expandedGroup);
			}
		}
	}

	/**
	 * mode picks the connectivity: 0 for the first attempt, 1 or 3 for online, 2 or 4 for offline.
	 * Modes 3 and 4 are the fallback retries, and the mode < 3 checks below keep a fallback from
	 * starting another one.
	 */
	public final void calculateRouteWithFallback(final CoreRouter coreRouter,
											final RoutePlan routePlan,
											final RouteItem item,
											final Poi poi,
											final int mode ) {

		// A traffic penalty is set only with offline access and trafficCalc above 0. A value of 2
		// selects OPTIMAL and 1 selects AVOID_LONG_TERM_CLOSURES, while other values set an
		// untouched DynamicPenalty.
		if (AppUtils.isOfflineAccess() == true && AppSettings.trafficCalc > 0) {
			DynamicPenalty penalty = new DynamicPenalty();
			if (AppSettings.trafficCalc == 2)
				penalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
			else if (AppSettings.trafficCalc == 1)
				penalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.AVOID_LONG_TERM_CLOSURES);

			coreRouter.setDynamicPenalty(penalty);
		}

		// Without offline access the connectivity is always ONLINE. With it, mode 0 stays DEFAULT
		// unless traffic is enabled (then ONLINE), modes 1 and 3 use ONLINE, modes 2 and 4 use
		// OFFLINE, and any other mode uses DEFAULT.
		CoreRouter.Connectivity conn = CoreRouter.Connectivity.DEFAULT;

		if (AppUtils.isOfflineAccess() == true) {
			if (mode==0) {
				if (AppUtils.isOfflineAccess() == true) {
					conn  = CoreRouter.Connectivity.DEFAULT;
					if (AppSettings.trafficCalc != 0) conn = CoreRouter.Connectivity.ONLINE;
				}
			} else if (mode == 1 || mode == 3) {
				conn  = CoreRouter.Connectivity.ONLINE;
			} else if (mode == 2 || mode == 4) {
				conn  = CoreRouter.Connectivity.OFFLINE;
			}
		} else conn  = CoreRouter.Connectivity.ONLINE;

		coreRouter.setConnectivity(conn);

		// These lists and the retried flag belong to this call. Re-calculations pass the same
		// listener (this), so they accumulate across retries, whereas a nested
		// calculateRouteWithFallback starts with fresh ones.
		final List<String> environmentalZoneIdsToExclude = new ArrayList<String>(5);
		final List<String> environmentalZoneNameToExclude = new ArrayList<String>(5);

		final AtomicBoolean retried = new AtomicBoolean(false);

		coreRouter.calculateRoute(routePlan,
				new Router.Listener<List<RouteResult>, RoutingError>() {
					@Override
					public void onProgress(int i) {
						/* The calculation progress can be retrieved in this callback. */
					}

					@Override
					public void onCalculateRouteFinished(
							List<RouteResult> routeResults,
							RoutingError routingError) {
						/* Calculation is done. Let's handle the result */
						if (retried.get() == false && routingError == RoutingError.NONE && routeResults.size() > 0) {
							// ev. mit Umweltzonen??
							// Check if zones are returned with the routing result ...
							List<RoutingZone> zones = routeResults.get(0).getRoute().getRoutingZones();
							// Zones are considered only when the environment-zone setting's valid
							// value is 4 or 104. In the loop, bb stays 0 with no environmental
							// zone, becomes 1 when a new zone id is collected, and becomes 2 when
							// an already excluded zone appears again.
							if (zones != null && zones.size()>0) {
								// Gefundende "Environmental Zone" nur bei einer aktiven Umweltzonenoption berücksichtigen
								if (EnvironmentZoneHolder.instance.getValidValue().intValue() == 4 ||
										EnvironmentZoneHolder.instance.getValidValue().intValue() == 104) {

									int bb = 0;
									for (RoutingZone zone : zones) {
										// Nur "environmental zones" berücksichtigen ...
										if (zone.getType() != RoutingZone.Type.ENVIRONMENTAL) continue;

										if (environmentalZoneIdsToExclude.contains(zone.getId())) {
											bb=2;
											break;
										} else {
											environmentalZoneIdsToExclude.add(zone.getId());
											environmentalZoneNameToExclude.add(zone.getName());
											if (bb!=2) bb=1;
										}
									}

									// OK, wir haben mindestens eine "environmental zone", nach gut einem Durchlauf brechen wir ab
									if (bb>0) {
										// On bb 1 the route is calculated again while avoiding
										// every zone collected so far. Example: zone A is found
										// and excluded, and the result crosses only new zone B, so
										// A and B are excluded next. If A shows up again, bb
										// becomes 2 and that route is accepted below.
										if (bb==1) {
											// route without found zones ...
											RouteOptions options = routePlan.getRouteOptions();
											options.excludeRoutingZones(environmentalZoneIdsToExclude);
											routePlan.setRouteOptions(options);
											coreRouter.calculateRoute(routePlan, this);
											return;
										}
									}
								}
							}
						} else if (retried.get() == false && routingError == RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS && environmentalZoneNameToExclude.size()>0) {
							// last try somtimes a option is not possible ...

							retried.set(true);

							// When excluding zones disconnects the graph, this makes one last
							// attempt with a one-element id list passed to excludeRoutingZones.
							// Setting retried stops both this branch and further zone retries.
							RouteOptions options = routePlan.getRouteOptions();

							List<String> ids = new ArrayList<String>(1);
							ids.add("39238923892381");


							options.excludeRoutingZones(ids);
							routePlan.setRouteOptions(options);
							coreRouter.calculateRoute(routePlan, this);
							return;
						}

						// routingError
						if (routingError == RoutingError.NONE && routeResults.get(0).getRoute() != null) {
							item.calculating = false;

							if (routingError == RoutingError.NONE)
								applyRouteResult(item, poi, routeResults.get(0).getRoute(), null);
							else {
								DebugLog.message("### routing error: ").append(routingError.name()).toString();
								item.failed = true;
							}
							notifyDataSetChanged();

						} else if (routingError == RoutingError.NETWORK_COMMUNICATION
								&& mode < 3 && AppUtils.isOfflineAccess() == true) {
							DebugLog.message("Routenfehler, restart offline calculation! ").append(routingError.name()).toString();

							// A network failure with offline access retries once in mode 4, which
							// is offline.
							calculateRouteWithFallback(coreRouter, routePlan, item, poi, 4);
						} else if (routingError == RoutingError.GRAPH_DISCONNECTED
								&& mode < 3 ) {
							DebugLog.message("Routenfehler, restart online calculation! ").append(routingError.name()).toString();
							// A disconnected graph retries once in mode 3, which is online.
							// Neither retry mode passes the mode < 3 check again.
							calculateRouteWithFallback(coreRouter, routePlan, item, poi, 3);
						} else {
							// Every other outcome marks the row failed, so getGroupView shows the
							// error text.
							item.calculating = false;
							item.failed = true;
							notifyDataSetChanged();
							String msg = "Routenfehler: " + routingError.name();
						}
					}
				});
	}

	/**
	 * A mode of -1 computes routes for all items. Any other value is treated as a poiId, and only
	 * that item is computed.
	 */
	public void calculateAllRoutes(int mode) {
        if (items == null) return;
        if (origin == null) return;

		// calculate all routes routes ...
		CoreRouter coreRouter = new CoreRouter();   // core routing

		UMRouter umRouter = new UMRouter();

        final RouteOptions options = RouteManager.buildRouteOptions(this.activity);

		ArrayList<RouteItem> todoItems;
		if (mode != -1) {
			todoItems = new ArrayList<RouteItem>(1);
			for (RouteItem item : items) {
				if (item.poiId == mode) {
					todoItems.add(item);
					break;
				}
			}
		} else todoItems = (ArrayList<RouteItem>) items.clone();


		int count = 0;
		for (RouteItem item : todoItems) {

			final Poi poi = CacheManager.routeCache.getPoi(item.poiId);
			final AtomicInteger c = new AtomicInteger(0);

			// Items that already have a route, or whose POI is missing from the cache, are skipped
			// and do not count toward the limit.
			if (poi != null && item.route == null) {

				final RoutePlan myPlan = new RoutePlan();
				RouteWaypoint startPoint = new RouteWaypoint(origin.getCoordinate());
				myPlan.addWaypoint(startPoint);
				RouteWaypoint destination = new RouteWaypoint(poi.getCoordinate());
				myPlan.addWaypoint(destination);

				myPlan.setRouteOptions(options);

				item.calculating = true;
				// Posted to the UI thread so that the progress animation appears when this method
				// runs on another thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});

				// umroute calculation ...

				if (AppUtils.isOfflineAccess() == true && options.getTransportMode() == RouteOptions.TransportMode.PEDESTRIAN && !AppSettings.avoidPublicTransit.isEnabled()) {

					// Walking routes with offline access and public transit allowed go through
					// UMRouter. The loop sleeps in one-second steps while the shared router
					// instance is busy, blocking the calling thread. A UM error falls back to the
					// core router in mode 0.
					while (umRouter.isBusy()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();

						}
					}

					umRouter.calculateRoute(myPlan, new UMRouter.Listener() {
						@Override
						public void onProgress(int i) {
							/* The calculation progress can be retrieved in this callback. */
						}

						@Override
						public void onCalculateRouteFinished(UMCalculateResult umRouteResults,
															 ErrorCode errorCode) {
							/* Calculation is done. Let's handle the result */
							if (errorCode == ErrorCode.NONE) {
								item.calculating = false;
								SearchResultAdapter.this.applyRouteResult(item, poi, null, umRouteResults);
								notifyDataSetChanged();
							} else {
								DebugLog.message("### UMrouting error: ").append(errorCode.name()).toString();
								calculateRouteWithFallback(coreRouter, myPlan, item, poi, 0);
							}
						}
					});
				} else {
					// "normal" route calculation ...

					while (coreRouter.isBusy()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();

						}
					}

					calculateRouteWithFallback(coreRouter, myPlan, item, poi, 0);
				}

				// only POIs whose route is calculated count towards the limit
				count++;
				// For example, with 25 items lacking routes, only the first 10 in the current sort
				// order are sent.
				if (count >= 10)
					break;

			} // calc routes for POI ...

		}

        // Restores the calculate button once sending has finished, not when the callbacks
        // complete: its animation is stopped, its background reset and the button enabled again.
        if (activity != null) {
            final Button button = (Button) activity.findViewById(R.id.calcRoutes);
            if (button != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = button.getBackground();
                    AnimationDrawable frameAnimation = null;
                    if (drawable instanceof  AnimationDrawable) frameAnimation = (AnimationDrawable) button.getBackground();
                    if (frameAnimation != null) frameAnimation.stop();
                    button.setBackgroundResource(R.drawable.btn_calc_route);
                    button.setEnabled(true);
                }
            });

        }
    }


}
