package app.gui.cockpit;

import android.view.View;

/**
 * Click handler for the mode-cycle button in MapController.
 *
 * - Cycles through map modes: 0 -> 1 -> ... -> maxMapMode -> 0
 * - Applies the mode via MapController.setMapMode()
 * - Notifies the listener mapModeListener
 *
 * @see MapController
 */
public class ModeCycleClickListener implements View.OnClickListener {

    public final MapController owner;

    public ModeCycleClickListener(MapController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Wraps to 0 after maxMapMode, so modes cycle 0 to maxMapMode inclusive.
        owner.mapMode++;
        if (owner.mapMode > owner.maxMapMode) owner.mapMode = 0;
        owner.setMapMode(owner.mapMode);
        // mapModeListener must be set before the first click, or this throws.
        owner.mapModeListener.onMapModeChanged(owner.mapMode);
    }
}
