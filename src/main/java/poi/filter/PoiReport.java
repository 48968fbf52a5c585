/*
 * Describes a reported speed camera by a speed limit, where -1 means none, and a flag bitmask, and
 * turns the two into an icon and a display text. getIcon builds a drawable resource name from the
 * bits and resolves it at runtime by name. getText builds a two-line label from localized string
 * resources, using the same bit priorities for the camera kind.
 */
package poi.filter;

import android.graphics.drawable.Drawable;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.GeoUtils;

import java.io.Serializable;

public class PoiReport
    implements Serializable
{
    public int speedLimit;
    public int flags;
    
    public PoiReport( int speedLimit, int flags )
    {
        this.speedLimit = speedLimit;
        this.flags = flags;
    }

        
    public Drawable getIcon()
    {
        // The drawable name is put together from the flag bits, e.g. "report_mobile_50_redlight"
        String drawableName = "report";
        // Camera kind: bit 128 wins over 64, which wins over 1, so at most one kind suffix is
        // added.
        if ( GeoUtils.isSet( this.flags, 128 ) )
            drawableName += "_mobile";
        else if ( GeoUtils.isSet( this.flags, 64 ) )
            drawableName += "_stationary";
        else if ( GeoUtils.isSet( this.flags, 1 ) )
            drawableName += "_section";
        // A real speed limit takes precedence over the variable (32) and traffic (1024) suffixes.
        if ( this.speedLimit != -1 )
            drawableName += "_" + Integer.toString(this.speedLimit);
        else if ( GeoUtils.isSet( this.flags, 32 ) )
            drawableName += "_var";
        else if ( GeoUtils.isSet( this.flags, 1024 ) )
            drawableName += "_traffic";
        
        // The remaining bits each add their own suffix in this fixed order, so speedLimit 50 with
        // flags 128|2|8 gives "report_mobile_50_redlight_police".
        if ( GeoUtils.isSet( this.flags, 2 ) )
            drawableName += "_redlight";
        if ( GeoUtils.isSet( this.flags, 256 ) )
            drawableName += "_exit";
        if ( GeoUtils.isSet( this.flags, 4 ) )
            drawableName += "_distance";
        if ( GeoUtils.isSet( this.flags, 8 ) )
            drawableName += "_police";
        if ( GeoUtils.isSet( this.flags, 512 ) )
            drawableName += "_other";
        if ( GeoUtils.isSet( this.flags, 16 ) )
            drawableName += "_truck";
        // A combination with no drawable of that name gives identifier 0, and getDrawable then
        // throws Resources.NotFoundException.
        int resource = PoibaseApp.instance.getResources().getIdentifier( drawableName, "drawable", PoibaseApp.instance.getPackageName() );
        String message = "id resource: " + resource + "/" + drawableName;
        return PoibaseApp.instance.getResources().getDrawable( resource );
    }
    
    public String getText()
    {
        String text = "";
        
        // A red light adds a prefix at the start of the first line.
        if ( GeoUtils.isSet( this.flags, 2 ) )
            text += PoibaseApp.instance.getString( R.string.traffic_light_2 ) + " ";
        
        // Only one description ends the first line, and the order sets priority: speedLimit -1
        // with flags 8|16 shows the police-control text, not truck. With no matching bit, the line
        // is just a newline.
        if ( this.speedLimit != -1 )
            text += Integer.toString(this.speedLimit) + " km/h\n";
        else if ( GeoUtils.isSet( this.flags, 32 ) )
            text += PoibaseApp.instance.getString( R.string.variable_cam ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 1024 ) )
            text += PoibaseApp.instance.getString( R.string.traffic ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 256 ) )
            text += PoibaseApp.instance.getString( R.string.end ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 4 ) )
            text += PoibaseApp.instance.getString( R.string.distance ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 8 ) )
            text += PoibaseApp.instance.getString( R.string.police_control ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 512 ) )
            text += PoibaseApp.instance.getString( R.string.unknown ) + "\n";
        else if ( GeoUtils.isSet( this.flags, 16 ) )
            text += PoibaseApp.instance.getString( R.string.truck ) + "\n";
        else
            text += "\n";
        
        // The second line names the camera kind, with the same priority as the icon; with none of
        // these bits it stays empty.
        if ( GeoUtils.isSet( this.flags, 128 ) )
            text += PoibaseApp.instance.getString( R.string.cam_mobiles );
        else if ( GeoUtils.isSet( this.flags, 64 ) )
            text += PoibaseApp.instance.getString( R.string.cam_fixed );
        else if ( GeoUtils.isSet( this.flags, 1 ) )
            text += PoibaseApp.instance.getString( R.string.section_control_2 );
        
        return text;
    }
}
