/*
 * Completes a map cache folder change once MapDownloadTask reports its result. On success it
 * creates the folder, stores and saves it as the offline cache path, stops the map service and
 * offers a restart through RestartAppListener. On failure it clears progress and shows an error.
 * The fragment is reached through parent.parent.parent: CacheResetConfirmListener, then
 * MapFolderSelectListener, then OptionsItemClickListener.
 */
package app.gui.cockpit;

import android.content.Intent;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;
import app.settings.AppSettings;

import campingplus.poibase.de.R;

import com.here.android.mpa.service.MapService;

import de.calrenix.poibase.app.PoibaseApp;

import java.io.File;

public class MapCacheDirChangeCallback implements MapDownloadTask.MapDownloadCallback {
    public final CacheResetConfirmListener parent;
    public final BaseActivity baseActivity;

    public MapCacheDirChangeCallback(CacheResetConfirmListener parent, BaseActivity baseActivity) {
        this.parent = parent;
        this.baseActivity = baseActivity;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            new StringBuilder("setIsolatedDiskCacheNew: ").append(parent.path).toString();
            // mkdirs returns false without throwing when the folder exists or cannot be made; the
            // result is not checked, so the path is saved either way.
            new File(parent.path).mkdirs();

            AppSettings.mapOfflineCachePath = parent.path;
            AppSettings.saveMapOfflineCache(PoibaseApp.instance);
            Intent stopMapIntent = new Intent(PoibaseApp.instance, MapService.class);
            stopMapIntent.setAction(AppUtils.getMapIntentName());
            if (baseActivity != null) {
                baseActivity.stopService(stopMapIntent);
            }
            try {
                // Blocks the thread running onResult for one second after the stop request; on the
                // UI thread the screen does not respond for that time.
                Thread.sleep(1 * 1000);
            } catch (Exception ignored) {
            }

            // Both branches set progress to 101, the same value the cancel listeners pass after
            // cancelling.
            parent.parent.parent.fragment.onProgress(101);
            if (baseActivity != null) {
                baseActivity.toggleProgressDialog(false);
            }
            if (parent.parent.parent.fragment.isAdded()) { // fragment still attached to an activity
                ConfirmDialog cs = new ConfirmDialog(baseActivity, parent.parent.parent.fragment.getString(R.string.info_may_reboot_after_cachereset),
                        ConfirmDialog.DialogButtons.oneButton);
                cs.positiveText = PoibaseApp.instance.getString(R.string.str_ok);
                cs.listener = new RestartAppListener(this);
                cs.show();
            }
        } else {
            // With a null baseActivity, the failure path only updates progress and shows no
            // message.
            parent.parent.parent.fragment.onProgress(101);
            if (baseActivity != null) {
                baseActivity.toggleProgressDialog(false);
                if (parent.parent.parent.fragment.isAdded()) { // fragment still attached to an activity
                    AppUtils.showInfoDialog(baseActivity, parent.parent.parent.fragment.getString(R.string.err_while_removing_old_mapcache));
                }
            }
        }
    }
}
