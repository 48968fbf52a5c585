/*
 * Holds the map objects for one POI, looked up by its id in the route cache: the marker, an
 * optional label bubble, speed cam overlays and an AR icon. It also keeps a shown flag that the
 * tile loader uses to track what is on the map. createBubble renders the info_bubble layout into a
 * bitmap once and wraps it in a foreground marker at the marker's coordinate.
 */
package app.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import campingplus.poibase.de.R;

import com.here.android.mpa.ar.ARIconObject;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapOverlayType;

import app.poi.core.model.Poi;

import poi.cache.CacheManager;

import java.util.ArrayList;

public class InfoBubble {

    public int poiId;
    /**
     * True while the objects are on the map; PoiTileLoader.refreshMarkers sets it and clears it
     * when it queues them for adding or removal.
     */
    public boolean shown = false;

    public MapMarker marker = null;
    public MapMarker bubbleMarker = null;
    /** Overlay MapMarker for speed cams */
    public ArrayList<MapObject> overlays = null;
    public ARIconObject arIcon = null;
    public long lastUpdate;

    public InfoBubble(int poiId)
    {
        this.poiId = poiId;
    }

    public Poi getPoi() {
        return CacheManager.routeCache.getPoi(poiId);
    }

    public boolean hasOverlays() {
        return overlays != null && !overlays.isEmpty();
    }

    /**
     * Returns the cached bubble if one exists, and later calls never change its label. With no map
     * or no marker, and no cached bubble, it returns null.
     */
    public MapMarker createBubble(Context ctx, Map map, String label) {

        if (map != null && marker != null) {
            if (bubbleMarker == null) {
                View layout = LayoutInflater.from(ctx).inflate(R.layout.info_bubble, null);
                ((TextView)layout.findViewById(R.id.label)).setText(label);
                // The spacer takes the height of the marker icon, and the bubble is placed at the
                // marker's own coordinate.
                Space sp = layout.findViewById(R.id.emptySpace);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sp.getLayoutParams();
                int h = (int)marker.getIcon().getHeight();
                params.height = h;
                sp.setLayoutParams(params);
                // The view is never attached to a window, so it is measured at its natural size
                // and laid out by hand. Without this its size stays zero, and createBitmap rejects
                // a zero width or height.
                layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

                Bitmap bmp = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                layout.draw(canvas);
                Image image = new Image();
                image.setBitmap(bmp);
                bubbleMarker = new MapMarker(marker.getCoordinate(), image);
                bubbleMarker.setOverlayType(MapOverlayType.FOREGROUND_OVERLAY);
                // The highest z-index and the foreground overlay keep the bubble above other map
                // objects.
                bubbleMarker.setZIndex(Integer.MAX_VALUE);
            }
        }
        return bubbleMarker;
    }

}
