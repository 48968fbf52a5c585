/*
 * Applies the OK button of the map-folder chooser. It reads the label at the index held in the
 * shared AtomicInteger and strips the size suffix to get the folder path. Unless that path is
 * already the cache path, it shows a reset warning whose answer goes to CacheResetConfirmListener.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.destinations.ConfirmDialog;

import campingplus.poibase.de.R;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MapFolderSelectListener implements DialogInterface.OnClickListener {
    public final OptionsItemClickListener parent;
    public final ArrayList labels;
    public final AtomicInteger selected;

    public MapFolderSelectListener(OptionsItemClickListener parent, ArrayList labels, AtomicInteger selected) {

        this.parent = parent;
        this.labels = labels;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // The which argument is ignored; selected holds the last row tapped, or the preselected
        // row.
        String sel = (String) labels.get(selected.get());
        // Labels from OptionsItemClickListener always contain " (". For example, "/a/files<suffix>
        // (3 GB ...)" gives "/a/files<suffix>".
        String path = sel.substring(0, sel.indexOf(" ("));// cut off the size info at the end
        if (AppSettings.mapOfflineCachePath.compareTo(path) == 0) {//restart not needed
            return;
        }
        ConfirmDialog cs = new ConfirmDialog(parent.fragment.getActivity(), parent.fragment.getString(R.string.warning_reset_mapfolder),
                ConfirmDialog.DialogButtons.twoButtons);
        cs.listener = new CacheResetConfirmListener(this, path);
        cs.show();
    }
}
