/*
 * Sorts each server POI result into the route layer and WarnerRouteManager's shared lists while
 * pages arrive. Results with routing points become polyline segments on the layer, listed-category
 * results are grouped by category in byKey, and start-code and end-code results go to the pending
 * and known lists. At offset 0, onPageInfo resets the layer timestamp, unregisters the layer's
 * points and clears the layer entries and both manager lists. Once the last page is reached it
 * adds true to results. Both callbacks return false while the map engine is not initialized.
 */
package app.destinations;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.MapEngine;

import app.destinations.WarnerRouteManager.RouteSegment;
import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient.PoiResultListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PoiResultFilter implements PoiResultListener {
    public final RouteLayer layer;
    public final ArrayList results;
    public final HashMap byKey;

    public PoiResultFilter(RouteLayer layer, HashMap byKey, ArrayList results) {
        this.layer = layer;
        this.byKey = byKey;
        this.results = results;
    }

    @Override
    public boolean onPoi(Poi resultPoi, Object externalData) {
        if (!MapEngine.isInitialized()) return false;

        if (!resultPoi.deleted) {
            if (resultPoi.routingPoints != null) {
                try {
                    // The polyline starts at the POI's own coordinate followed by each routing
                    // point, so N routing points give N+1 vertices.
                    List<GeoCoordinate> ll = new ArrayList<>(resultPoi.routingPoints.size());
                    ll.add(resultPoi.getCoordinate());
                    for (GeoPoint p : resultPoi.routingPoints) {
                        ll.add(new GeoCoordinate(p.latitude, p.longitude));
                    }
                    GeoPolyline polyline = new GeoPolyline(ll);
                    RouteSegment segment = new RouteSegment();
                    segment.polyline = polyline;
                    segment.poi = resultPoi;
                    layer.entries.add(segment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (WarnerRouteManager.instance.isListedCode(resultPoi.getPrimaryCategoryId())) {
                // Creates the list for a category the first time that category appears.
                if (!byKey.containsKey(resultPoi.getPrimaryCategoryId())) {
                    ArrayList list = new ArrayList(500);
                    byKey.put(resultPoi.getPrimaryCategoryId(), list);
                }
                List list = (List) byKey.get(resultPoi.getPrimaryCategoryId());
                list.add(resultPoi);
            } else if (WarnerRouteManager.instance.isStartCode(resultPoi.getPrimaryCategoryId())) {
                WarnerRouteManager.pendingPois.add(resultPoi);
            } else if (WarnerRouteManager.instance.isEndCode(resultPoi.getPrimaryCategoryId())) {
                WarnerRouteManager.knownPois.add(resultPoi);
            }
        }
        return true;
    }

    @Override
    public boolean onPageInfo(int limit, int offset, int pageSize, String timestamp, Object externalData) {
        if (!MapEngine.isInitialized()) return false;
        // Offset 0 starts a fresh result set; unregisterPoints walks the entries and both lists,
        // so it must run before they are cleared, or the old points would stay registered.
        if (offset == 0) {
            layer.timestamp = 0;
            if (timestamp != null) {
                // Without a timestamp the layer's timestamp stays 0; otherwise the parsed date is
                // used, with the current time passed to AppUtils as the default.
                Date ts = AppUtils.parseIsoDate(timestamp);
                layer.timestamp = AppUtils.getTimeOrDefault(ts, System.currentTimeMillis());
                String msg = "dailys set ts: " + layer.timestamp + " / " + timestamp + "/" + limit;
            }
            layer.unregisterPoints();
            WarnerRouteManager.pendingPois.clear();
            WarnerRouteManager.knownPois.clear();
            layer.entries.clear();
        }
        // Detects the last page; for example, limit 1500, offset 1400 and page size 100 reach 1500
        // and add true.
        if (offset + pageSize >= limit) {
            results.add(true);
        }
        return true;
    }

}
