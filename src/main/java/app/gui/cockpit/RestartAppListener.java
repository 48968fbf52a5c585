/*
 * Restarts the app after the cache-folder change when the user confirms. It stops the map service,
 * runs pending finalizers and asks ProcessPhoenix to restart the process from the options
 * fragment's activity. Declining keeps the app running with the new path already saved.
 */
package app.gui.cockpit;

import android.content.Intent;

import app.destinations.ConfirmDialog;

import com.here.android.mpa.service.MapService;
import com.jakewharton.processphoenix.ProcessPhoenix;

public class RestartAppListener implements ConfirmDialog.ConfirmListener {
    public final MapCacheDirChangeCallback parent;

    public RestartAppListener(MapCacheDirChangeCallback parent) {

        this.parent = parent;
    }

    @Override
    public void onPositive(Boolean isLongClick) {
        try {
            parent.baseActivity.stopService(new Intent(parent.baseActivity.getBaseContext(), MapService.class));
        }
        catch (Exception e1){
            // A failure to stop the service is only printed, so the restart still goes ahead.
            e1.printStackTrace();
        }
        System.runFinalization();
        ProcessPhoenix.triggerRebirth((parent.parent.parent.parent.fragment.getActivity()));

    }

    @Override
    public void onNegative(Boolean isLongClick) {

    }
}
