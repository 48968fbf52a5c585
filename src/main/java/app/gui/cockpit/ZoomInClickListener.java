package app.gui.cockpit;

import android.view.View;

/**
 * Zoom-in button: leaves the automatic zoom and zooms the map in by one level.
 */
public class ZoomInClickListener implements View.OnClickListener {

    public final MapController owner;

    public ZoomInClickListener(MapController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Automatic zoom is left on every click, even when the map holder is not active and no
        // zoom step follows.
        MapController.updateZoomButtons(owner, false);
        if (owner.isActive(owner.mapHolder)) {
            owner.mapHolder.map.setZoomLevel(owner.mapHolder.map.getZoomLevel() + 1);
        }
    }
}
