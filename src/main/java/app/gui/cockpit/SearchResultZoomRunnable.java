/*
 * Adds a marker for each cached POI in the given id list, grows a bounding box around the POIs
 * whose markers were added, and moves the map to it. Afterwards the result list adapter is bound
 * on the UI thread.
 */
package app.gui.cockpit;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

import de.calrenix.poibase.gui.SearchResultActivity;

import java.util.List;

import app.poi.core.model.Poi;
import poi.cache.CacheManager;

public class SearchResultZoomRunnable implements Runnable {

    public final SearchResultActivity activity;
    public final List items;

    public SearchResultZoomRunnable(SearchResultActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    public void run() {
        GeoBoundingBox box = null;
        // Items are treated as Integer ids that are looked up in the route cache.
        for (Integer item : (List<Integer>) items) {
            Poi poi = CacheManager.routeCache.getPoi(item);
            // Only POIs whose marker was added take part in the box.
            if (activity.addPoiMarker(poi)) {
                if (box == null) {
                    // The first POI gives a box of zero size at its coordinate.
                    box = new GeoBoundingBox(poi.getCoordinate(), poi.getCoordinate());
                } else {
                    // Each edge moves out only when the POI lies beyond it: a higher latitude
                    // raises the top, a lower one lowers the bottom, and longitude widens the left
                    // and right edges the same way.
                    if (poi.latitude > box.getTopLeft()
                            .getLatitude()) {
                        box.setTopLeft(new GeoCoordinate(poi.latitude, box.getTopLeft()
                                .getLongitude()));
                    }
                    if (poi.latitude < box.getBottomRight()
                            .getLatitude()) {
                        box.setBottomRight(new GeoCoordinate(poi.latitude, box.getBottomRight()
                                .getLongitude()));
                    }
                    if (poi.longitude < box.getTopLeft()
                            .getLongitude()) {
                        box.setTopLeft(new GeoCoordinate(box.getTopLeft()
                                .getLatitude(), poi.longitude));
                    }
                    if (poi.longitude > box.getBottomRight()
                            .getLongitude()) {
                        box.setBottomRight(new GeoCoordinate(box.getBottomRight()
                                .getLatitude(), poi.longitude));
                    }
                }
            }
            if (box != null) {
                String area = box.getTopLeft().toString() + "/" + box.getBottomRight().toString();
                // A box of zero width, such as a single point, can't be zoomed to, so the map is
                // centred on it instead.
                if (box.getWidth() == 0d) {
                    activity.map.setCenter(box.getBottomRight(), Map.Animation.NONE);
                } else {
                    activity.map.zoomTo(box, Map.Animation.NONE, -1.0F);
                }
            }
        }
        // The adapter is bound on the UI thread after the map work has finished.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.resultListFragment.bindAdapter();
            }
        });
    }
}
