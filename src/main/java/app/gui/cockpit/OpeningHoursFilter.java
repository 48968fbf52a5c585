/*
 * Screens POIs from a server search. Each valid, non-deleted POI is put in the route cache and may
 * get a category moved to the front. The camping opening-hours filters then decide whether its id
 * is added to the owning search fragment's result ids. For an accepted POI whose first category is
 * not in the POI cache, that category id is added to the shared skippedIds set. Every path returns
 * true, and page info is accepted without any action.
 */
package app.gui.cockpit;

import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.gui.cockpit.SearchTaskFragment.SearchTask;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiContact;
import app.poi.model.PoiServerClient;
import poi.cache.CacheManager;

import java.util.Set;

/**
 * POI result listener that applies the camping opening hours filters and collects the ids of accepted POIs.
 */
public class OpeningHoursFilter implements PoiServerClient.PoiResultListener {
    public final SearchTask owner;
    public final Set skippedIds;

    public OpeningHoursFilter(SearchTask owner, Set skippedIds) {
        this.owner = owner;
        this.skippedIds = skippedIds;
    }

    @Override
    public boolean onPageInfo(int pageNo, int pageSize, int poiCount, String authToken, Object state) {
        return true;
    }

    @Override
    public boolean onPoi(Poi poi, Object state) {
        // Deleted or invalid POIs are dropped before any caching.
        if (poi.deleted || !poi.isValid()) {
            return true;
        }

        // put in route cache
        CacheManager.routeCache.put(null, poi);
        CacheManager.routeCache.put(poi);

        // move a matching category to the front of the category list
        if (poi.contact != null &&  poi.contact.currentlyOpened != null && poi.contact.currentlyOpened == 2) {
            // Only the first id whose cached category is flagged is inserted at position 0; ids
            // missing from the cache are passed over.
            for (int id: poi.categoryIds) {
                Category p = CacheManager.poiCache.getPoi(id);
                if (p != null && p.flagged) {
                    poi.insertCategory(0, id);
                    break;
                }
            }
        } else if (poi.getPrimaryCategory() != null && poi.getPrimaryCategory().flagged) {
            for (int id: poi.categoryIds) {
                // Takes the first id outside 23990..23996 inclusive; for ids [23991, 500], 500 is
                // the id inserted at position 0.
                if (id < 23990 || id > 23996) {
                    poi.insertCategory(0, id);
                    break;
                }
            }
        }

        // skip POIs rejected by the opening hours filters
        boolean nonExpirationCheck = true;
        FilterItem filterItem = null;
        // Opening-date filtering applies only to the Campingplaetze list type, and only if its
        // filter exists and is enabled.
        if (CampingFilters.INSTANCE.state.listType == CampingFilters.PlaceType.Campingplaetze) {
            filterItem = CampingFilters.INSTANCE.findFilter("Geöffnet:");
            if (filterItem != null && !filterItem.enabled) {
                filterItem = null;
            }
        }
        if (filterItem != null) {
            Boolean openFlag = poi.isOpenAt(filterItem.dates[0], filterItem.dates[1]);
            // An unknown open state rejects the POI only when the filter for places with opening
            // hours is enabled; a known false always rejects it.
            if (openFlag == null) {
                filterItem = CampingFilters.INSTANCE.findFilter("Nur Plätze mit Öffnungszeiten");
                if (filterItem != null && filterItem.enabled) {
                    nonExpirationCheck = false;
                }
            } else {
                if (!openFlag) {
                    nonExpirationCheck = false;
                }
            }

        } else if (CampingFilters.INSTANCE.state.listType == CampingFilters.PlaceType.Campingplaetze) {
            // Without a date filter, the opening-hours filter instead rejects POIs that have no
            // contact or empty opening times.
            filterItem = CampingFilters.INSTANCE.findFilter("Nur Plätze mit Öffnungszeiten");
            if (filterItem != null && filterItem.enabled) {
                PoiContact contact = poi.contact;
                if (contact == null) {
                    nonExpirationCheck = false;
                } else {
                    String openTimes = contact.openingTimes;
                    if (openTimes == null || openTimes.length() == 0) {
                        nonExpirationCheck = false;
                    }
                }
            }
        }
        if (!nonExpirationCheck) {
            return true;
        }

        // save POI id and remember a first category that is not cached yet
        owner.fragment.resultIds.add(poi.poiId);
        // Assumes each accepted POI has at least one category id.
        final int id = poi.categoryIds.get(0);
        if (!CacheManager.poiCache.containsPoi(id)) {
            skippedIds.add(id);
        }
        return true;
    }
}
