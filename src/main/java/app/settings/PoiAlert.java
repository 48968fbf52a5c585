/*
 * Holds a snapshot of a Poi for alerting: position, id, up to two direction values, timestamp and
 * the first category id, plus a flag bitmask and nearest distance and time fields. Name,
 * description and the distance value are not stored; each call looks them up in
 * CacheManager.poiCache by that category id.
 */
package app.settings;

import app.poi.model.Category;
import app.poi.core.model.Poi;

import poi.cache.CacheManager;

public class PoiAlert
{
    public double latitude, longitude;
    public int poiId;
    public int primaryCategoryId, secondaryCategoryId;
    public int flags;
    public int nearestDistance, nearestTime;
    public long timestamp;
    public int poiRecordId;

    public int alertType;

    
    public PoiAlert( Poi poi )
    {
        // A null poi leaves every field at its Java default, as the no-argument constructor does,
        // so the nearest values stay 0 rather than Integer.MAX_VALUE.
        if (poi == null)
            return;

        this.latitude = poi.latitude;
        this.longitude = poi.longitude;
        this.poiId = poi.poiId;
        // Missing directions are marked by Integer.MIN_VALUE in both fields; with a single
        // direction, only the secondary field gets that marker.
        if ( poi.hasNoDirections() == true )
        {
            this.primaryCategoryId = Integer.MIN_VALUE;
            this.secondaryCategoryId = Integer.MIN_VALUE;
        }
        else
        {
            this.primaryCategoryId = poi.directions.get( 0 ).intValue();
            if ( poi.directions.size() > 1 )
                this.secondaryCategoryId = poi.directions.get( 1 ).intValue();
            else
                this.secondaryCategoryId = Integer.MIN_VALUE;
        }
        this.flags = 0;
        this.nearestDistance = Integer.MAX_VALUE;
        this.nearestTime = Integer.MAX_VALUE;
        this.timestamp = poi.getTimestamp();

        // Needs at least one category id; this id is the key for every later cache lookup.
        this.poiRecordId = poi.categoryIds.get( 0 ).intValue();
        String message = "PoiAlert ID: " + this.poiId;
    }

    
    public PoiAlert() {}

    
    /**
     * ORs the bits in, so flags already set stay set.
     */
    public void addFlag( int flag )
    {
        if ( true )
            this.flags = this.flags | flag;
        else
            this.flags = this.flags & (~flag );
    }
    

    /**
     * True only when every bit of flag is set: flags 6 with flag 2 gives true, but with flag 3
     * gives false, since 6 & 3 is 2.
     */
    public Boolean hasFlag( int flag )
    {
        return ( this.flags & flag ) == flag;
    }
    
    
    public String getName()
    {
        Category poi = CacheManager.poiCache.getPoi( this.poiRecordId );
        if ( poi != null )
            return poi.speedcamType;
        return null;
    }

    
    /**
     * Rounds the category's speed in km/h, so 49.6 gives 50; a category missing from the cache or
     * a speed of zero or less yields Integer.MAX_VALUE.
     */
    public int getDistance()
    {
        Category poi = CacheManager.poiCache.getPoi( this.poiRecordId );
        if ( poi != null )
        {
            double speed = poi.getSpeedKmh();
            if ( speed > 0 )
                return (int)Math.round(speed);
        }
        return Integer.MAX_VALUE;
    }
    

    public String getDescription()
    {
        Category poi = CacheManager.poiCache.getPoi( this.poiRecordId );
        if ( poi != null )
            return poi.speech;
        return null;
    }
}
