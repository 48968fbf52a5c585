/*
 * Keeps three id sets, for selected categories, excluded categories and selected groups, and
 * leaves a derived "loaded" set to subclasses through three abstract hooks. Selecting or
 * deselecting a category passes the id to addLoaded or removeLoaded. Any real change to the groups
 * calls clearLoaded first, so the subclass's loaded set is rebuilt on its next load.
 */
package poi.filter;

import java.io.Serializable;
import java.util.HashSet;

public abstract class CategoryFilterBase
    implements Serializable
{
    public HashSet<Integer> selectedIds;
    public HashSet<Integer> excludedIds;
    public HashSet<Integer> groupIds;

    
    public CategoryFilterBase() 
    {
        selectedIds = new HashSet<Integer>( 100 );
        excludedIds = new HashSet<Integer>( 100 );
        groupIds = new HashSet<Integer>( 100 );
    }
    
    
    /**
     * A null value is ignored, and adding an id that is already present changes nothing.
     */
    public void setExcluded( int id, Boolean value )
    {
        if ( value == null )
            return;
        
        if ( value )
        {
            if ( !excludedIds.contains( id ) )
            {
            	excludedIds.add( id );  
                String message = "excluded categoryID: " + id;
            }
        }
        else
        {
        	excludedIds.remove( id );
        }
    }

    
    public boolean isSelected( int id )
    {
        String message = "isSelected: " + id;
        return selectedIds.contains( id );
    }

    
    public boolean isInGroup( int id )
    {
        return groupIds.contains( id );
    }

    
    /**
     * Excluded ids don't count here or in size, so a filter holding only exclusions is empty.
     */
    public boolean isEmpty()
    {
        return groupIds.isEmpty() && selectedIds.isEmpty();
    }
    

    public void setSelected( int id, Boolean value )
    {
        if ( value == null )
            return;

        if ( value )
        {
            // addLoaded runs only when the id is newly selected, but removeLoaded runs on every
            // deselect, even for an id that wasn't selected.
            if ( !selectedIds.contains( id ) )
            {
            	selectedIds.add( id );  
                addLoaded( id );
                String message = "added categoryID: " + id;
            }
        }
        else
        {
        	selectedIds.remove( id );
            removeLoaded( id );
        }
    }

    
    public void setGroup( int id, Boolean value )
    {
        if ( value == null )
            return;
        // clearLoaded is called only when membership actually changes, so repeating a group update
        // keeps the loaded set.
        boolean contains = groupIds.contains( id );
        
        if ( value )
        {
            if ( !contains )
            {
                clearLoaded();
                groupIds.add( id );  
            }
        }
        else
        {
            if ( contains )
            {
                clearLoaded();
                groupIds.remove( id );
            }
        }
    }

    
    public int size()
    {
        return groupIds.size() + selectedIds.size();
    }

    
    public void clear()
    {
        groupIds.clear();
        selectedIds.clear();
        excludedIds.clear();
        // The subclass hook empties the loaded set along with the three base sets.
        clearLoaded();
    }

    
    public abstract void clearLoaded();
    public abstract void addLoaded( int id );
    public abstract void removeLoaded( int id );
}
