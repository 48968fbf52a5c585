/*
 * Dispatches taps on the options list by the row item's numeric id; each branch ends in a return,
 * so ids without a branch do nothing. Most branches first check access rules and the server login.
 * They then open a confirm dialog whose listener does the work, start a background thread, launch
 * a selection activity for a result, or show a single-choice setting dialog. The map-folder branch
 * lists candidate storage folders with free and total space and hands the choice to
 * MapFolderSelectListener, which reaches back to this object's fragment through its parent field.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;
import app.destinations.StyledAlertBuilder;
import app.poi.model.OfflinePois;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import poi.filter.CategoryFilter;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.SelectOfflineActivity;
import de.calrenix.poibase.gui.SelectOvActivity;
import de.calrenix.poibase.gui.TourDiesel;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OptionsItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The download, cancel and folder listeners created here reach the fragment through their
     * parent field to update progress and show dialogs.
     */
    public final OptionsFragment fragment;
    public final Bundle bundle;
    /**
     * Its text is checked for "%" to tell whether a download is running in the map rows.
     */
    public final TextView textView;
    /**
     * Must not be null, because the counts branch calls length() on it; an empty string means no
     * subtitle is shown.
     */
    public final String subtitle;

    public OptionsItemClickListener(OptionsFragment fragment, Bundle bundle, TextView textView, String subtitle) {
        super();
        this.fragment = fragment;
        this.bundle = bundle;
        this.textView = textView;
        this.subtitle = subtitle;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The item comes from the fragment's list adapter at the tapped position, not from the
        // adapter argument.
        OptionsAdapter.OptionItem item = (OptionsAdapter.OptionItem) fragment.getListAdapter().getItem(position);
        // offline speed cams
        if (item.id == 301) {
            // Checks run in order: access, then login, then local data; the first that fails shows
            // its message and stops the branch.
            if (!PoibaseApp.instance.isAnyToggleOn()) {
                AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlineregistermsg), false);
                return;
            }
            if (!PoiServerClient.instance.isConnected()) {
                Toast.makeText(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_notloggedin), Toast.LENGTH_LONG).show();
                return;
            }
            // With no speed-camera data yet, the user is asked first and SpeedCamsDownloadCallback
            // does the download. With data present, an update thread starts at once without
            // asking.
            if (!OfflinePois.hasData(OfflinePois.DownloadMode.SPEEDCAMS)) {
                BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
                ConfirmDialog cs = new ConfirmDialog(v.getContext(), PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadofflinenow),
                        ConfirmDialog.DialogButtons.twoButtons);
                cs.positiveText = PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadnow);
                cs.negativeText = PoibaseApp.instance.getString(R.string.cancel);
                cs.listener = new SpeedCamsDownloadCallback(this, baseActivity);
                cs.show();
            }
            else {
                new UpdateSpeedCamsThread(this).start();
            }
            return;
        }

        // offline camping info
        if (item.id == 309) {
            if (!AccessRules.isOfflineAllowed()) {
                AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlineregistermsgcamping), true);
                return;
            }
            if (!PoiServerClient.instance.isConnected()) {
                Toast.makeText(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_notloggedin), Toast.LENGTH_LONG).show();
                return;
            }
            // Unlike the speed-camera branch, existing camping data leads to no action here; only
            // a missing set offers a download.
            if (!OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO)) {
                BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
                ConfirmDialog cs = new ConfirmDialog(v.getContext(), PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadofflinecampingnow),
                        ConfirmDialog.DialogButtons.twoButtons);
                cs.positiveText = PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadnow);
                cs.negativeText = PoibaseApp.instance.getString(R.string.cancel);
                cs.listener = new CampingInfoDownloadCallback(this, baseActivity);
                cs.show();
            }
            return;
        }

        // offline diesel prices
        if (item.id == 310) {
            // Without premium access, secondaryFlag134217728 picks between the pro dialog and
            // opening TourDiesel; either way the download code below is not reached.
            if (!AccessRules.isPremiumAllowed()) {
                if (AppSettings.secondaryFlag134217728.isEnabled()) {
                    AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlineregistermsgdiesel), false);
                }
                else {
                    Intent intent = new Intent((BaseActivity) fragment.getActivity(), TourDiesel.class);
                    fragment.startActivity(intent);
                }
                return;
            }
            if (!PoiServerClient.instance.isConnected()) {
                Toast.makeText(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_notloggedin), Toast.LENGTH_LONG).show();
                return;
            }
            // As with camping info, nothing happens when diesel data already exists.
            if (!OfflinePois.hasData(OfflinePois.DownloadMode.DIESEL)) {
                BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
                ConfirmDialog cs = new ConfirmDialog(v.getContext(), PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadofflinedieselnow),
                        ConfirmDialog.DialogButtons.twoButtons);
                cs.positiveText = PoibaseApp.instance.getString(R.string.str_optionsfragment_downloadnow);
                cs.negativeText = PoibaseApp.instance.getString(R.string.cancel);
                cs.listener = new DieselDownloadCallback(this, baseActivity);
                cs.show();
            }

            return;
        }

        // reset offline POIs
        if (item.id == 302) {
            // The reset runs only if the user confirms, through UpdateCampingCallback.
            BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
            ConfirmDialog cs = new ConfirmDialog(v.getContext(), PoibaseApp.instance.getString(R.string.offline_resetpois),
                    ConfirmDialog.DialogButtons.twoButtons);
            cs.positiveText = PoibaseApp.instance.getString(R.string.offline_confirmreset);
            cs.negativeText = PoibaseApp.instance.getString(R.string.cancel);
            cs.listener = new UpdateCampingCallback(this, baseActivity);
            cs.show();
            return;
        }

        // show total counts of offline data
        if (item.id == 303) {
            BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
            if (baseActivity != null)
                baseActivity.toggleProgressDialog(true);
            OfflinePois.PoiCounts counts = OfflinePois.countPois();
            DecimalFormat df = new DecimalFormat();
            String txt1;
            // The text uses <br> breaks for an HTML-capable message. DecimalFormat adds the
            // locale's grouping separators; for example, 12345 becomes "12,345" in an English
            // locale.
            txt1 = fragment.getString(R.string.totalcount_cams) + " " + df.format(counts.flagged) + "<br>"
                    + fragment.getString(R.string.totalcount_pois) + " " + df.format(counts.normal) + "<br>"
                    + fragment.getString(R.string.totalcount_categories) + " " + df.format(counts.categories);
            String txt2 = null;
            // replaceFirst takes a regex, but ": " has no special characters. For example, "Maps:
            // 2" becomes "Maps:<br>2", and only the first colon-space is replaced.
            if (subtitle.length() > 0)
                txt2 = subtitle.replaceFirst(": ", ":<br>");

            // With offline access, the message is left to MapPackageListener, which gets txt1 and
            // txt2. The progress dialog stays up unless no map packages are found.
            if (AppUtils.isOfflineAccess()) {
                if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                    MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
                            null, false, true);
                }
                MapDownloadTask mapDownloadTask = new MapDownloadTask(new MapPackageListener(this, baseActivity, txt1, txt2));
                if (!mapDownloadTask.hasMapPackages()) {
                    // Removes the task from its loader's listeners before giving up, so the
                    // abandoned task is not left registered.
                    mapDownloadTask.loader.removeListener(mapDownloadTask);
                    if (baseActivity != null)
                        baseActivity.toggleProgressDialog(false);
                    AppUtils.showMessageAsync(fragment.getString(R.string.error_on_mapdownload_repeat));
                }
            }
            else {
                if (baseActivity != null)
                    baseActivity.toggleProgressDialog(false);
                // Example: txt2 "Maps:<br>2" and txt1 T give "Maps:<br>2<br><br>T"; with an empty
                // subtitle, only txt1 is shown.
                AppUtils.showMessageAsync((txt2 != null ? txt2 + "<br><br>" + txt1 : txt1));
            }
            return;
        }

        // show traffic when offline
        if (item.id == 311) {
            // Same toggle check as the speed-camera branch.
            if (!PoibaseApp.instance.isAnyToggleOn()) {
                AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlineregistermsg), false);
                return;
            }
            // Offers two labelled options for the setting AppSettings.trafficOffWhenOffline; the
            // helper is given no callback (null).
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(),
                    fragment.getString(R.string.str_optionsfragment_show_traffic_when_offline),
                    PoibaseApp.instance.getString(R.string.str_optionsfragment_show_traffic_when_offline_opt_offline),
                    PoibaseApp.instance.getString(R.string.str_optionsfragment_show_traffic_when_offline_opt_online),
                    1, AppSettings.trafficOffWhenOffline, null);
            return;
        }

        // offline maps
        if (item.id == 307) {
            if (!AppUtils.isOfflineAccess()) {
                // isProOnlyOnline only picks which registration message is shown.
                if (AppUtils.isProOnlyOnline()) {
                    AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlinemapsregmsg_camping), true);
                }
                else {
                    AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_offlinemapsregmsg), true);
                }
                return;
            }

            // A "%" in the row text is taken as a running map download, so the tap offers to
            // cancel it instead of opening the selector.
            if (textView.getText().toString().contains("%")) {
                ConfirmDialog cs = new ConfirmDialog(fragment.getActivity(), fragment.getString(R.string.cancel_current_download),
                        ConfirmDialog.DialogButtons.twoButtons);
                cs.listener = new OfflineCancelMapDownloadListener(this);
                cs.show();
            }
            else {
                if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                    MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
                            null, false, true);
                }
                // The screen is kept on before the selector opens. startActivityForResult is
                // called on the activity with code 202, so the result goes to the activity's
                // onActivityResult rather than the fragment's.
                AppUtils.keepScreenOn(fragment.getActivity());
                Intent intent = new Intent(fragment.getActivity(), SelectOfflineActivity.class);
                intent.putExtra("groupParam", "0");
                intent.putExtra("requestCode", 202);
                intent.putExtra("OnlySelectOne", false);
                fragment.getActivity().startActivityForResult(intent, 202);
            }
            return;
        }

        // update all offline data
        if (item.id == 305) {
            if (!PoiServerClient.instance.isConnected()) {
                Toast.makeText(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_notloggedin), Toast.LENGTH_LONG).show();
                return;
            }
            // The online state is applied before UpdateAllThread starts, and the update then runs
            // on that thread instead of this one.
            if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
                        false, false, true);
            }
            new UpdateAllThread(this).start();
            return;
        }

        // choose offline POI categories
        if (item.id == 304) {
            if (!PoiServerClient.instance.isConnected()) {
                Toast.makeText(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_notloggedin), Toast.LENGTH_LONG).show();
                return;
            }
            if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(),
                        false, null, true);
            }

            // The stored filter is loaded into fragment.poiFilter and also passed as the
            // selections extra for request 201.
            fragment.poiFilter = CategoryFilter.load("offlinePOIs");
            Intent intent = new Intent(fragment.getActivity(), SelectOvActivity.class);
            intent.putExtra("groupParam", "");

            intent.putExtra("requestCode", 201);
            intent.putExtra("selections", fragment.poiFilter);
            // The filterOut ids are added only when export is allowed and are sent as one
            // comma-separated string.
            if (AccessRules.isExportAllowed())
                intent.putExtra("filterOut", "412,150,151,49,117,512,499,511,50,553,559,560,557");
            intent.putExtra("showSearch", false);
            intent.putExtra("OnlySelectOne", false);
            fragment.getActivity().startActivityForResult(intent, 201);
            return;
        }

        // update offline data only via WLAN
        if (item.id == 306) {
            // Like the traffic row, but for AppSettings.offlineUpdateWifiOnly, with 0 in place of
            // 1.
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(),
                    fragment.getString(R.string.update_offline_data),
                    fragment.getString(R.string.only_wlan),
                    fragment.getString(R.string.str_always),
                    0, AppSettings.offlineUpdateWifiOnly, null);
            return;
        }


        // choose the map folder
        if (item.id == 308) {
            // The same "%" check as the offline-maps row, but cancelling goes through
            // OfflineCancelDownloadListener.
            if (textView.getText().toString().contains("%")) {
                ConfirmDialog cs = new ConfirmDialog(fragment.getActivity(), fragment.getString(R.string.cancel_current_download),
                        ConfirmDialog.DialogButtons.twoButtons);
                cs.listener = new OfflineCancelDownloadListener(this);
                cs.show();
                return;
            }

            // When the helper returns false, the branch stops; with a null callback nothing here
            // resumes it, so the row has to be tapped again.
            if (!AppUtils.requestPermissionIfNeeded((Activity) fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", null)) {
                return;
            }

            // An AtomicInteger serves as a mutable holder shared by the anonymous click handler
            // and MapFolderSelectListener. It starts at row 0 and moves to the row whose path
            // equals the current cache path.
            AtomicInteger selected = new AtomicInteger(0);
            // getExternalFilesDirs can return null entries for volumes that are not available; the
            // loop skips them.
            File[] extDirs = androidx.core.content.ContextCompat.getExternalFilesDirs(fragment.getActivity(), null);


            // Each label is the folder path plus AppSettings.hereMapsSuffix, then " (free
            // available_of total)", and MapFolderSelectListener relies on the " (" to strip this
            // part. i counts the labels added, so it always equals the index of the next label.
            ArrayList labels = new ArrayList(4);
            int i = 0;
            if (extDirs != null && extDirs.length > 0) {
                for (File ext : extDirs) {
                    if (ext != null) {
                        new StringBuilder("offlinepath 1: ").append(ext.getPath()).toString();

                        String label1 = ext.getPath() + AppSettings.hereMapsSuffix;
                        // Exact string comparison; if more than one label matches, the last one
                        // found is preselected.
                        if (AppSettings.mapOfflineCachePath.compareTo(label1) == 0)
                            selected.set(i);

                        labels.add(new StringBuilder(label1).append(" (").append(AppUtils.formatByteSize(ext.getFreeSpace(), true)).append(" ").append(
                                fragment.getString(R.string.available_of))
                                .append(" ").append(
                                        AppUtils.formatByteSize(ext.getTotalSpace(), true))
                                .append(")").toString());
                        i++;
                    }
                }
            }
            // SECONDARY_STORAGE is read as a colon-separated list; entries that do not exist or
            // report no free space are skipped.
            String secondenv = System.getenv("SECONDARY_STORAGE");
            new StringBuilder("secondenv: ").append(secondenv).toString();
            if (secondenv != null && secondenv.length() > 0) {

                String[] storageDirs = secondenv.split(":");
                for (int j = 0; j < storageDirs.length; j++) {
                    String dir = storageDirs[j].trim();
                    File sdCardFileApp = new File(dir);
                    if (!sdCardFileApp.exists()||sdCardFileApp.getFreeSpace()<=0)
                        continue;
                    new StringBuilder("offlinepath 2: ").append(sdCardFileApp.getPath()).toString();

                    String label2 = sdCardFileApp.getPath() + AppSettings.hereMapsSuffix;
                    if (AppSettings.mapOfflineCachePath.compareTo(label2) == 0)
                        selected.set(i);

                    labels.add(new StringBuilder(label2).append(" (").append(AppUtils.formatByteSize(sdCardFileApp.getFreeSpace(), true)).append(" ").append(
                            fragment.getString(R.string.available_of))
                            .append(" ").append(
                                    AppUtils.formatByteSize(sdCardFileApp.getTotalSpace(), true))
                            .append(")").toString());
                    i++;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The volume scan runs only on Lollipop and later, and only when fewer than two
                // folders were found so far.
                if (labels.size() < 2) {
                    try {

                        // Each entry is used as a pair: dir[0] as a name under /storage/ and
                        // dir[1] as a mount path, each giving an app files folder candidate.
                        ArrayList<String[]> dirs = AppUtils.getExternalVolumes(PoibaseApp.instance);

                        for (String dir[] : dirs) {
                            String label1 = "/storage/" + dir[0] + "/Android/data/" + PoibaseApp.instance.getPackageName() + "/files";
                            String label2 = dir[1] + "/Android/data/" + PoibaseApp.instance.getPackageName() + "/files";
                            for (int j = 0; j < 2; j++) {
                                String dir1 = null;
                                File file1 = null;
                                File root1 = null;
                                if (j == 0) {
                                    dir1 = label1;
                                    file1 = new File(label1);
                                    root1 = new File("/storage/" + dir[0]);
                                }
                                else if (j == 1) {
                                    // The second candidate is skipped when it names the same
                                    // folder as the first, ignoring case, so a volume is not
                                    // listed twice.
                                    if (label1.compareToIgnoreCase(label2) == 0)
                                        continue;
                                    dir1 = label2;
                                    file1 = new File(dir1);
                                    root1 = new File(dir[1]);
                                }
                                // The app folder is created before the volume root is checked, so
                                // it may be created even when the candidate is then skipped.
                                if (!file1.exists())
                                    file1.mkdirs();
                                // Free and total space are taken from the volume root, not from
                                // the app folder.
                                if (!root1.exists() || root1.getFreeSpace() <= 0)
                                    continue;
                                new StringBuilder("offlinepath 3: ").append(file1.getPath()).toString();
                                String label3 = file1.getPath() + AppSettings.hereMapsSuffix;
                                if (AppSettings.mapOfflineCachePath.compareTo(label3) == 0)
                                    selected.set(i);

                                labels.add(new StringBuilder(label3).append(" (").append(AppUtils.formatByteSize(root1.getFreeSpace(), true)).append(" ").append(
                                                fragment.getString(R.string.available_of))
                                        .append(" ").append(
                                                AppUtils.formatByteSize(root1.getTotalSpace(), true))
                                        .append(")").toString());
                                i++;
                            }
                        }
                    }
                    catch (Exception e) {
                        // A failure while scanning is printed, and the dialog still opens with the
                        // labels gathered so far, including any added before the failure.
                        e.printStackTrace();
                    }
                }


            }

            AlertDialog.Builder b = new StyledAlertBuilder(fragment.getActivity());
            // Tapping a row only records its index in selected; nothing is applied until OK, where
            // MapFolderSelectListener reads it. Cancel does nothing.
            b.setTitle(R.string.choose_map_folder)
                    .setSingleChoiceItems((CharSequence[]) labels.toArray(new CharSequence[labels.size()]), selected.get(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    selected.set(whichButton);
                                }
                            })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new MapFolderSelectListener(this, labels, selected))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            b.show();
            return;
        }
    }
}
