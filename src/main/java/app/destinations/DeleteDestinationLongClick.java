/*
 * Asks the user to confirm before a destination is deleted, using a two-button dialog. On
 * confirmation, ReRouteConfirmListener reads this object's activity and waypoints and recalculates
 * the route.
 */
package app.destinations;

import android.view.View;

import app.gui.cockpit.BaseActivity;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.List;

/**
 * long click on Refillstation => delete destination
 */
public final class DeleteDestinationLongClick implements View.OnLongClickListener {
    public final BaseActivity activity;
    /**
     * This is the route's waypoint list, shared with the confirm listener. The listener edits it
     * in place and replaces index 0 with the current location.
     */
    public final List waypoints;

    public DeleteDestinationLongClick(BaseActivity activity, List waypoints) {
        this.activity = activity;
        this.waypoints = waypoints;
    }

    @Override
    public boolean onLongClick(View view) {
        AppUtils.vibrate2();
        final ConfirmDialog dlg = new ConfirmDialog(activity,
                PoibaseApp.instance.getString(R.string.sure_to_delete_petrol_dest), ConfirmDialog.DialogButtons.twoButtons);
        dlg.listener =  new ReRouteConfirmListener(this);
        dlg.show();

        // Returning true consumes the long click, so no ordinary click is handled after it.
        return true;
    }

}
