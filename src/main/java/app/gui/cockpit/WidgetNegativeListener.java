/*
 * Cancel-button handler for the overlay layout dialog. It only removes the preview overlay, so the
 * AppSettings overlay values stay as they were.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import de.calrenix.poibase.services.PoiwarnerService;

class WidgetNegativeListener implements DialogInterface.OnClickListener {
    private final WidgetItemClickListener parent;

    WidgetNegativeListener(WidgetItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int id) {
        PoiwarnerService.removeOverlay(parent.fragment.getActivity());
    }
}
