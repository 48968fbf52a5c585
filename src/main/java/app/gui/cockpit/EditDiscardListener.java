/*
 * Leaves POI edit mode on click and asks for confirmation first when edits may be unsaved.
 */
package app.gui.cockpit;

import android.view.View;
import android.widget.Button;

import campingplus.poibase.de.R;

import app.destinations.ConfirmDialog;
import de.calrenix.poibase.gui.PoiInfoFragment;

/**
 * handles leaving edit mode, asks before discarding unsaved changes
 */
public class EditDiscardListener implements View.OnClickListener {

    public final PoiInfoFragment fragment;

    public EditDiscardListener(PoiInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A visible save button is taken as the sign that edits are pending.
        if (((Button) fragment.rootView.findViewById(R.id.edit_save)).getVisibility() == View.VISIBLE) {
            // ask to discard changes
            ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity(), fragment.getString(R.string.discard_changes), ConfirmDialog.DialogButtons.twoButtons);
            dialog.listener = new ConfirmDialog.ConfirmListener() {

                @Override
                public void onPositive(Boolean value) {
                    // Reverts the fragment's poi before leaving edit mode, so the discarded
                    // changes are not kept.
                    fragment.restorePoi(fragment.poi);
                    fragment.stopEditing();
                }

                @Override
                public void onNegative(Boolean value) {
                    // nothing to do
                }
            };
            dialog.show();
        } else {
            // With no pending edits, edit mode ends at once and the regular view is shown.
            fragment.stopEditing();
            fragment.showView();

        }
    }
}
