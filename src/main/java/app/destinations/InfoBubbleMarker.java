/*
 * Shows one text bubble over a map marker by rendering a layout into a bitmap and placing it as a
 * foreground marker at the marker's coordinate. show replaces any current bubble. Calling it again
 * for the marker the bubble already sits on only hides the bubble, so repeated calls toggle it.
 * clear removes the bubble and drops the map and context, after which show does nothing.
 */
package app.destinations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapOverlayType;

public class InfoBubbleMarker {

    public MapMarker bubbleMarker;

    public Context context;

    public com.here.android.mpa.mapping.Map map;

    public InfoBubbleMarker (Context context, com.here.android.mpa.mapping.Map map) {
        this.map = map;
        this.context = context;
    }

    public void clear () {
        if (map!=null && bubbleMarker!=null)
            map.removeMapObject(bubbleMarker);
        bubbleMarker = null;

        map = null;
        bubbleMarker = null;
        context = null;

    }

    public void show (MapMarker poiMarker) {

        // This is computed before the old bubble is removed, because isNearMarker needs
        // bubbleMarker.
        boolean onlyHide = isNearMarker(poiMarker);

        String onlyHideText = "onlyHide: " + onlyHide;

        if (map!=null && bubbleMarker!=null) {
            map.removeMapObject(bubbleMarker);
        }
        bubbleMarker = null;

        if (map==null || onlyHide) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        View bubbleLayout = inflater.inflate(R.layout.info_bubble,
                    null);

        TextView bubbleLabel = bubbleLayout.findViewById(R.id.label);
        bubbleLabel.setText(poiMarker.getTitle());
        // The spacer takes the height of the POI icon, so the bubble image grows by that many
        // pixels.
        Space bubbleSpace = bubbleLayout.findViewById(R.id.emptySpace);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams)
                        bubbleSpace.getLayoutParams();
        params.height = (int) poiMarker.getIcon().getHeight();
        bubbleSpace.setLayoutParams(params);

        // A view not attached to a window must be measured and laid out by hand before it can be
        // drawn. UNSPECIFIED lets the layout take its natural size, and that size sets the bitmap
        // dimensions.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bubbleLayout.measure(measuredWidth, measuredHeight);
        bubbleLayout.layout(0, 0, bubbleLayout.getMeasuredWidth(), bubbleLayout.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(bubbleLayout.getMeasuredWidth(),
                bubbleLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bubbleLayout.draw(canvas);
        Image bubbleMapImage = new Image();
        bubbleMapImage.setBitmap(bitmap);

        GeoCoordinate coords = poiMarker.getCoordinate();
        bubbleMarker = new MapMarker(coords, bubbleMapImage);
        bubbleMarker.setOverlayType(MapOverlayType.FOREGROUND_OVERLAY);
        // The foreground overlay and the maximum z-index keep the bubble drawn above other map
        // objects.
        bubbleMarker.setZIndex(Integer.MAX_VALUE);
        map.addMapObject(bubbleMarker);

    }

    /**
     * True when a bubble exists and lies within 0.01 of the marker in distanceTo units, which in
     * practice means the same coordinate.
     */
    public boolean isNearMarker (MapMarker poiMarker) {
        return (map!=null && bubbleMarker!=null &&
                poiMarker.getCoordinate().distanceTo(bubbleMarker.getCoordinate())<0.01);
    }

}
