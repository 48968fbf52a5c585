package app.gui.cockpit;

import android.view.View;

/**
 * Click handler that calls MapController.updateZoomButtons() with {@code true}
 * for its owner.
 *
 * @see MapController
 */
public class StartClickListener implements View.OnClickListener {

    public final MapController owner;

    public StartClickListener(MapController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The second argument is always true for this listener.
        MapController.updateZoomButtons(owner, true);
    }
}
