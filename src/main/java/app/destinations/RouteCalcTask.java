/*
 * Prepares and starts one route calculation for a RoutePlan. If euroDiesel is positive and not 6
 * or 106 and an active warner route exists, it first collects roads near known and pending POIs
 * and along the active route's segments as zero-value dynamic penalties; POIs of categories exempt
 * for the current setting are skipped. It then creates a router, stores it in
 * RouteManager.coreRouter, and starts the calculation with a new RouteCalcListener. The listener's
 * aborted flag and zone lists exist only for this run.
 */
package app.destinations;

import android.app.Activity;
import android.widget.TextView;

import app.destinations.RouteManager.RecalcMode;
import app.destinations.RouteManager.RouteCallback;
import app.gui.cockpit.BaseActivity;
import app.poi.core.model.Poi;
import app.settings.AppSettings;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DrivingDirection;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.RoutePlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RouteCalcTask implements Runnable {
	public final RoutePlan plan;
	public final Activity activity;
	/**
	 * Passed to RouteManager.createRouter and read by RouteCalcListener, which retries only while
	 * this value is below 3.
	 */
	public final int attempt;
	public final boolean silent;
	public final TextView statusView;
	public final RouteCallback callback;
	public final RecalcMode mode;

	public RouteCalcTask(RoutePlan plan, Activity activity, int attempt, boolean silent, TextView statusView, RouteCallback callback, RecalcMode mode) {
		this.plan = plan;
		this.activity = activity;
		this.attempt = attempt;
		this.silent = silent;
		this.statusView = statusView;
		this.callback = callback;
		this.mode = mode;
	}

	@Override
	public void run() {
		DynamicPenalty dynamicPenalties = new DynamicPenalty();
		boolean hasPenalties = false;
		if (AppSettings.euroDiesel > 0 && AppSettings.euroDiesel != 6 && AppSettings.euroDiesel != 106) {
			RouteLayer layer = WarnerRouteManager.instance.findActiveRoute();
			if (layer != null) {
				int w = 0;
				GeoPolyline line = new GeoPolyline();
				// Every waypoint's original position is added so the polyline's bounding box spans
				// the whole plan.
				while (w < plan.getWaypointCount()) {
					line.add(plan.getWaypoint(w).getOriginalPosition());
					++w;
				}
				// widen the bounding box of the waypoints
				GeoBoundingBox heresBox = line.getBoundingBox();
				GeoCoordinate topLeft = heresBox.getTopLeft();
				GeoCoordinate rightBottom = heresBox.getBottomRight();
				// This corner shares topLeft's latitude and bottomRight's longitude. That makes
				// upperDelta the width along the top edge and lowerDelta the height along the
				// right edge.
				GeoCoordinate upperCenter = new GeoCoordinate(topLeft.getLatitude(), rightBottom.getLongitude());
				double upperDelta = topLeft.distanceTo(upperCenter);
				double lowerDelta = rightBottom.distanceTo(upperCenter);
				GeoCoordinate newTopLeft;
				GeoCoordinate newBottomRight;
				// The shorter side is padded by 30 km plus half the difference, the longer side by
				// 30 km. For example, width 100 km and height 40 km give boxDelta 60 km: north and
				// south grow by 60 km, east and west by 30 km, producing 160 by 160 km.
				if (upperDelta > lowerDelta) {
					double boxDelta = 30000 + (upperDelta/2. - lowerDelta/2.);
					newTopLeft = GeoUtils.destinationCoordinate(topLeft, boxDelta, 0);
					newTopLeft = GeoUtils.destinationCoordinate(newTopLeft, 30000 , 270);

					newBottomRight = GeoUtils.destinationCoordinate(rightBottom, boxDelta, 180);
					newBottomRight = GeoUtils.destinationCoordinate(newBottomRight, 30000 , 90);
				} else {
					double boxDelta = 30000 + (lowerDelta/2. - upperDelta/2.);
					newTopLeft = GeoUtils.destinationCoordinate(topLeft, boxDelta, 270);
					newTopLeft = GeoUtils.destinationCoordinate(newTopLeft, 30000 , 0);

					newBottomRight = GeoUtils.destinationCoordinate(rightBottom, boxDelta, 90);
					newBottomRight = GeoUtils.destinationCoordinate(newBottomRight, 30000 , 180);
				}
				heresBox.setTopLeft(newTopLeft);
				heresBox.setBottomRight(newBottomRight);
				// Road lookups need an initialized map engine; otherwise no POI penalties are
				// added in this block.
				if (MapEngine.isInitialized()) {
					// Known POIs are skipped for settings 5 and 105, while pending POIs are
					// penalised for every setting.
					if (AppSettings.euroDiesel != 5 && AppSettings.euroDiesel != 105) {
						for (Poi next : WarnerRouteManager.knownPois) {
							RoadElement s = RoadElement.getRoadElement(next.getCoordinate(), "GER");
							// Coordinates that resolve to no road element are skipped.
							if (s != null) {
								dynamicPenalties.addRoadPenalty(s, DrivingDirection.DIR_BOTH, 0);
							}
						}
					}
					for (Poi next : WarnerRouteManager.pendingPois) {
						RoadElement s = RoadElement.getRoadElement(next.getCoordinate(), "GER");
						if (s != null) {
							dynamicPenalties.addRoadPenalty(s, DrivingDirection.DIR_BOTH, 0);
						}
					}
					hasPenalties = true;
				}
				ArrayList<Poi> poiPos = new ArrayList();
				for (WarnerRouteManager.RouteSegment seg2 : layer.entries) {
					poiPos.add(seg2.poi);
				}
				w = 0;
				// w is reused to count POIs for the progress display, e.g. 3 of 12.
				Iterator<Poi> it2 = poiPos.iterator();
				while (it2.hasNext()) {
					Poi pos = it2.next();
					++w;
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).updateProgress(poiPos.size(), w);
					}
					if (pos.getPrimaryCategoryId() > -1) {
						new StringBuilder("diesel category..").append(poiPos.size()).toString();
						// Setting 4 exempts one category and settings 5 and 105 exempt three.
						// Exempt POIs get no penalty, but they still advance the progress count.
						if (AppSettings.euroDiesel == 4) {
							if (pos.getPrimaryCategoryId() == 127665) {
								continue;
							}
						} else if (AppSettings.euroDiesel == 5 || AppSettings.euroDiesel == 105) {
							if (pos.getPrimaryCategoryId() == 127665
									|| pos.getPrimaryCategoryId() == 127662
									|| pos.getPrimaryCategoryId() == 141845) {
								continue;
							}
						}
					}
					WarnerRouteManager.RouteSegment seg = layer.findEntryById(pos.poiId);
					// Only POIs whose category is neither listed nor special have their segment's
					// roads penalised.
					if (!WarnerRouteManager.instance.isListedCode(pos.getPrimaryCategoryId()) && !WarnerRouteManager.instance.isSpecialCode(pos.getPrimaryCategoryId())) {
						ArrayList<RoadElement> ells = new ArrayList();
						if (MapEngine.isInitialized() && seg != null) {
							GeoPolyline line2 = seg.polyline;
							if (line2 != null) {
								List<GeoCoordinate> list = line2.getAllPoints();
								int v = 0;
								GeoCoordinate latlon = null;
								for (GeoCoordinate next : list) {
									++v;
									// The first point is skipped. After a road is found, points
									// within 30 m of it are skipped, so points 10 m apart give a
									// lookup about every 40 m.
									if (v == 1 || (latlon != null && !(latlon.distanceTo(next) > (double) 30.0F))) {
										continue;
									}
									RoadElement road = RoadElement.getRoadElement(next, "GER");
									if (road != null) {
										ells.add(road);
										latlon = next;
									}
								}
							}
						}
						for (RoadElement ele : ells) {
							dynamicPenalties.addRoadPenalty(ele, DrivingDirection.DIR_BOTH, 0);
						}
						// hasPenalties becomes true even if no road element was found for this
						// segment.
						hasPenalties = true;
					}
				}
			}
		}
		// The router is stored before calculating because RouteCalcListener reuses
		// RouteManager.coreRouter for replans and clears it at the end.
		CoreRouter router = RouteManager.createRouter(dynamicPenalties, hasPenalties, attempt);
		RouteManager.coreRouter = router;
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoadingDialog(false);
		}
		// Created fresh for each run, so zone exclusions never carry over from an earlier
		// calculation.
		final AtomicBoolean aborted = new AtomicBoolean(false);
		final List excludedZoneIds = new ArrayList(5);
		final List zoneNames = new ArrayList(5);
		final RouteCalcListener listener = new RouteCalcListener(this, aborted, excludedZoneIds, zoneNames);
		RouteManager.coreRouter.calculateRoute(plan, listener);
	}
}
