/*
 * Cancel handler for the overlay layout dialog. It removes the preview overlay when the dialog is
 * dismissed without a button, leaving the saved overlay settings untouched.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import de.calrenix.poibase.services.PoiwarnerService;

class WidgetCancelListener implements DialogInterface.OnCancelListener {
    private final WidgetItemClickListener parent;

    WidgetCancelListener(WidgetItemClickListener parent) {
        this.parent = parent;
    }

    public void onCancel(DialogInterface dialogInterface) {
        PoiwarnerService.removeOverlay(parent.fragment.getActivity());
    }
}
