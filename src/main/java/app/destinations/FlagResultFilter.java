/*
 * Page listener that records only whether a result page reported any items: it raises the shared
 * flag when size is positive and returns false from onPageInfo, while onPoi accepts every item.
 */
package app.destinations;

import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient.PoiResultListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlagResultFilter implements PoiResultListener {
    public final AtomicBoolean flag;

    public FlagResultFilter(RouteLayer routeLayer, AtomicBoolean flag) {
        this.flag = flag;
    }

    @Override
    public boolean onPoi(Poi poi, Object o) {
        return true;
    }

    @Override
    public boolean onPageInfo(int size, int limit, int offset, String s, Object o) {
        if (size>0) {
            flag.set(true);
        }
        return false;
    }
}
