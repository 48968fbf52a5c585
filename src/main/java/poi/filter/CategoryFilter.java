/*
 * Extends the base id sets with a "loaded" set: the selected category ids plus the categories of
 * the selected groups, which are fetched from the server. Every access made here to that set locks
 * on the "catLock" string literal, and because literals are interned, that one lock is shared by
 * all instances. The base class keeps the set in step through the addLoaded, removeLoaded and
 * clearLoaded hooks, and loadCategories rebuilds it once it is empty. The filter also works out
 * which camping place type its rating selection stands for, and is saved and loaded by name
 * through AppSettings.
 */
package poi.filter;

import de.calrenix.poibase.app.PoibaseApp;

import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.camping.CampingFilters.PlaceType;

import app.destinations.AppUtils;

import app.poi.model.Category;

import app.poi.model.PoiQuery;

import app.poi.model.PoiServerClient.CategoryResultListener;

import app.settings.AppSettings;

import poi.cache.CacheManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class CategoryFilter extends CategoryFilterBase implements Serializable
{
    /**
     * Null until first filled by addLoaded or loadCategories.
     */
    public HashSet<Integer> loadedIds;

    
    public CategoryFilter() {}

    
    /**
     * When nothing comes back for the name, an empty filter is returned, so callers never get
     * null.
     */
    public static CategoryFilter load( String name )
    {
        CategoryFilter categoryFilter = AppSettings.loadObject( PoibaseApp.instance, name );
        if ( categoryFilter == null )
        {
            String text = "############# LOAD category-filter failed: " + name;
            categoryFilter = new CategoryFilter();
        }
        return categoryFilter;
    }

    
    @Override
    public void clearLoaded()
    {
        synchronized ("catLock")
        {
            if ( loadedIds != null )
                loadedIds.clear(); 
        }
    }

    
    @Override
    public void removeLoaded( int id )
    {
        synchronized ("catLock")
        {
            if ( loadedIds != null )
                loadedIds.remove( id );
        }
    }


    /**
     * Answers only when needsLoading is true; the first selected rating id, in allRatingIds order,
     * that belongs to the camping, market or pitch list decides the type, and NOTHING is returned
     * when none does.
     */
    public PlaceType getCategoryType()
    {
        PlaceType loadType = PlaceType.NOTHING;

        if ( this.needsLoading() )
        {
            Iterator<Integer> it = CampingFilters.ratingStore.allRatingIds().iterator();
            while( it.hasNext() )
            {
                int id = it.next();
                if ( this.isSelected( id ) )
                {
                    if ( CampingFilters.ratingStore.campingRatingIds().contains( id ) )
                        loadType = PlaceType.Campingplaetze;
                    else if ( CampingFilters.ratingStore.marktRatingIds().contains( id ) )
                        loadType = PlaceType.CaravanMarkt;
                    else if ( CampingFilters.ratingStore.stellplatzRatingIds().contains( id ) )
                        loadType = PlaceType.Stellplaetze;
                    if ( loadType != PlaceType.NOTHING )
                        break;
                }
            }
        }
        return loadType;
    }

    
    /**
     * Returns the live set, not a copy; it is null before anything was loaded.
     */
    public HashSet<Integer> getLoadedIds()
    {
        return loadedIds;
    }


    /**
     * True when the filter selects categories and every selected one is a speed-camera category.
     */
    public boolean isSpeedcamFilter()
    {
        // Each selected id is looked up in the category cache; an id missing from the cache also
        // makes the result false.
        if ( selectedIds.isEmpty() )
            return false;
        for ( Integer id : selectedIds )
        {
            Category cat = CacheManager.poiCache.getPoi( id );
            if ( cat == null || !cat.isSpeedcams() )
                return false;
        }
        return true;
    }


    /**
     * Leaves only the rating ids of the current camping place type selected; a minimum category
     * keeps only the camping ratings with at least that many stars, as SearchFormFragment narrows.
     */
    public void applyPlaceTypeFilter()
    {
        // All rating ids are deselected first, so ids of a place type chosen earlier don't stay
        // selected; through setSelected, the loaded set follows each change.
        PlaceType type = CampingFilters.state.listType;
        for ( Integer id : CampingFilters.ratingStore.allRatingIds() )
            setSelected( id, false );
        ArrayList<Integer> ids = type == PlaceType.Campingplaetze ? CampingFilters.ratingStore.campingRatingIds()
                : type == PlaceType.Stellplaetze ? CampingFilters.ratingStore.stellplatzRatingIds()
                : type == PlaceType.CaravanMarkt ? CampingFilters.ratingStore.marktRatingIds() : null;
        if ( ids != null )
            for ( Integer id : ids )
                setSelected( id, true );
        // This pass runs whatever the list type is, setting each camping rating by its stars, e.g.
        // a minimum of 3 keeps 3- and 4-star ratings and drops 2-star ones.
        FilterItem min = CampingFilters.INSTANCE.getMinCategoryFilter();
        if ( min != null )
            for ( CampingFilters.RatingStore.RatingEntry rating : CampingFilters.ratingStore.campingRatings )
                setSelected( rating.id, rating.stars >= min.progress );
    }

    
    public String getLoadedIdsString()
    {
        String strIds = "";
        synchronized ("catLock")
        {
            // Formats a copy taken under the lock; a null or empty set gives an empty string.
            if ( this.loadedIds != null && this.loadedIds.size() > 0 )
                strIds = AppUtils.formatNumberRanges( new ArrayList<Integer>( this.loadedIds ) );
        }
        String message = "getLoadedCategoryIDs: " + strIds + "/ null: " + ( loadedIds == null );
        
        return strIds;
    }

    
    public boolean needsLoading()
    {
        boolean needsLoading = false;
        
        // Without camping or pro access, any non-empty filter needs loading.
        if ( !AppUtils.isCampingOrProAllowed() )
            return !isEmpty();

        // With access, loading is needed only when at least one rating id is left unselected; a
        // filter that selects every rating id returns false.
        if ( !this.isEmpty() )
        {
            Iterator<Integer> it = CampingFilters.ratingStore.allRatingIds().iterator();
            while( it.hasNext() )
            {
                if ( !this.isSelected( it.next() ) )
                {
                    needsLoading =  true;
                    break;
                }
            }
            return needsLoading;
        }
        
        return needsLoading;
    }

    
    public void loadCategories()
    {
        synchronized ("catLock") 
        {
            // Once the set holds any id, later calls do nothing until clearLoaded empties it,
            // which setGroup does whenever the groups change.
            if ( loadedIds == null || loadedIds.isEmpty() )
            {
                if ( !this.groupIds.isEmpty() || !this.selectedIds.isEmpty() )
                {
                    HashSet<Integer> oldgroupIds = this.groupIds;
                    HashSet<Integer> oldCategoryIDs = this.selectedIds;
                    // Capacity guesses about 100 categories per group on top of the selected ids.
                    loadedIds = new HashSet<Integer>( oldCategoryIDs.size() + oldgroupIds.size() * 100);
                    loadedIds.addAll( oldCategoryIDs );
                    String message = "loadedCategories size: " + loadedIds.size();
                    
                    if ( oldgroupIds.size() > 0 )
                    {
                        String groupFilter = "";
                        // Joins the group ids with commas in set order, e.g. groups 3 and 7 give
                        // "3,7", after the trailing comma is cut.
                        for ( int groupID : oldgroupIds )
                            groupFilter += groupID + ",";
                        if ( groupFilter.endsWith( "," ) )
                            groupFilter = groupFilter.substring( 0, groupFilter.length() - 1 );
                        message = "groupFilter: " + groupFilter;

                        // The categories of the selected groups are added through the query listener
                        PoiQuery query = new PoiQuery();
                        query.groupId = groupFilter;
                        query.attributes = "premium";
                        query.limit = "0";
                        PoibaseApp.instance.getServerClient().fetchCategoriesOnline( query, new CategoryResultListener()
                        {
                            @Override
                            public boolean onCategory( Category poi, Object data )
                            {
                                // Each fetched category is added under the same lock as the other
                                // loaded-set methods.
                                synchronized ("catLock") 
                                {
                                    loadedIds.add( poi.poiId );
                                }
                                return true;
                            }

                            @Override
                            public boolean onCategoryPageInfo( int page, int maxPage, int lengthAll, String selType, Object data )
                            {
                                return true;
                            }


                        }, null );
                    }
                }
            }
        }
    }

    
    @Override
    public void addLoaded( int id )
    {
        synchronized ("catLock") 
        {
            String message = "adding to LoadedList: " + id;
            // The set is created with room for 1000 ids on the first add.
            if ( this.loadedIds == null )
                this.loadedIds = new HashSet<Integer>( 1000 );
            if ( this.loadedIds != null )
            {
                message = "added to LoadedList: " + id;
                this.loadedIds.add( id );            
            }
        }
    }
    
    
    public void save( String name )
    {
        AppSettings.saveObject( PoibaseApp.instance, this, name );
    }
}
