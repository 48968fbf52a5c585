/*
 * Receives category results from a server query, stores each category in the POI cache and starts
 * an icon load for any category whose icon is not cached yet. Page info is accepted without any
 * action.
 */
package app.gui.cockpit;

import app.gui.cockpit.SearchTaskFragment.SearchTask;
import app.poi.model.Category;
import app.poi.model.PoiServerClient;
import poi.cache.CacheManager;
import poi.cache.IconCache;

/**
 * Category result listener that caches each category and loads its icon if missing
 */
public class CategoryCacheFilter implements PoiServerClient.CategoryResultListener {

    public CategoryCacheFilter(final SearchTask owner) {
    }

    @Override
    public boolean onCategoryPageInfo(int pageNo, int pageSize, int resultSize, String authToken, Object state) {
        return true;
    }

    @Override
    public boolean onCategory(Category poiCategory, Object state) {
        CacheManager.poiCache.putPoi(poiCategory);
        // The icon check keeps a category whose icon is already cached from being loaded again.
        if (!CacheManager.iconCache.hasIcon(poiCategory.poiId)) {
            CacheManager.iconCache.loadIcon(poiCategory.poiId, IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
        }
        return true;
    }
}
