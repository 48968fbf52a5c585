/*
 * Lets the user browse offline map packages from the HERE map loader and choose packages, then
 * returns the chosen package ids to the activity that launched the selection. It works on two
 * levels. At group level it lists the children of the root package, and tapping one starts another
 * instance of this activity for that group. That instance lists the group's regions with
 * checkboxes. Intent extras carry the group id, the selection set, the mode flags, the GPS
 * coordinates, the request code and the calling class from level to level. The list is built only
 * when onPackageFetched delivers the package tree, and the adapter is then attached through
 * runOnUiThread.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import campingplus.poibase.de.R;

import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;
import app.util.DebugLog;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.SelectOfflineAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class SelectOfflineActivity extends BaseActivity implements MapDownloadTask.MapLoaderListener {

    /**
     * Rows of the current level; null until onPackageFetched builds them.
     */
    public ArrayList<ListEntry> entries = null;
    public SelectOfflineAdapter adapter = null;
    /**
     * Ids selected so far across levels; set to null on cancel, which later steps check before
     * sending or merging.
     */
    public HashSet<Integer> selectedIds;
    /**
     * Id of the package whose children this screen lists at region level.
     */
    public int groupId;
    /**
     * True at the upper level, where tapping a group opens a nested instance of this activity.
     */
    public boolean isGroupSelection;
    public boolean checkboxesEnabled;
    public boolean onlySelectOne;
    /**
     * Activity that is started again on apply or cancel; handed down to nested instances.
     */
    public Class<?> callingClass;
    public double gpsLat, gpsLon;
    public int requestCode;
    public MapDownloadTask mapLoader;

    /**
     * Prefers the intent's selections extra and falls back to sel when the intent or the extra is
     * absent. A new empty set (capacity 40) is made only when both are null and
     * createIfNullRequested is true; a null intent with null sel and false returns null.
     */
    public static HashSet<Integer> restoreSelections(final HashSet<Integer> sel, final Intent intent, boolean createIfNullRequested) {
        HashSet<Integer> selections;
        if (intent != null) {
            selections = (HashSet<Integer>) intent.getSerializableExtra("selections");
            if (selections == null) selections = sel;
        } else selections = sel;
        return (selections == null && createIfNullRequested ? new HashSet<Integer>(40) : selections);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_ov_activity);

        // groupParam must be present and numeric, otherwise parseInt throws.
        groupId = Integer.parseInt(getIntent().getStringExtra("groupParam"));
        isGroupSelection = getIntent().getBooleanExtra("IsGroupSel", true);
        checkboxesEnabled = getIntent().getBooleanExtra("CheckboxesEnabled", true);
        onlySelectOne = getIntent().getBooleanExtra("OnlySelectOne", false);
        gpsLat = getIntent().getDoubleExtra("gps_lat", 0);
        gpsLon = getIntent().getDoubleExtra("gps_lon", 0);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        getIntent().getStringExtra("CurSearch");
        callingClass = (Class<?>) getIntent().getSerializableExtra("callingClass");
        // Without a callingClass extra, the class of the activity that started this one for a
        // result is used; if there is none, the screen closes at once.
        if (callingClass == null) {
            if (getCallingActivity() != null) {
                DebugLog.start("set class to: ").append(getCallingActivity().getClassName()).toString();
                try {
                    callingClass = Class.forName(getCallingActivity().getClassName());
                } catch (Exception ex) {
                    DebugLog.start("class not found: ").append(ex.toString()).toString();
                }
            } else {
                finish();
                return;
            }
        }

        DebugLog.start("class is set to: ").append(callingClass.getName()).toString();

        // Selections handed down from an upper level carry on; a first launch starts with an empty
        // set.
        selectedIds = restoreSelections(null, getIntent(), true);

        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.list);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // At region level group clicks start nothing here; returning false leaves the
                // list's normal expand handling in place.
                if (isGroupSelection) {
                    Intent intent = new Intent(SelectOfflineActivity.this, SelectOfflineActivity.class);
                    String s = Integer.toString(entries.get(groupPosition).id);
                    String line = "groupParam: " + s;
                    intent.putExtra("groupParam", s);
                    // The child screen is a group level only if the tapped entry is not
                    // expandable; entries built at group level are expandable, so their child
                    // lists regions.
                    intent.putExtra("IsGroupSel", !entries.get(groupPosition).expandable);
                    // Checkbox states are merged into the set before it is handed on; rows whose
                    // checked is null leave their ids untouched.
                    for (ListEntry en : entries) {
                        if (en.checked != null) {
                            if (en.checked) selectedIds.add(en.id);
                            else selectedIds.remove(en.id);
                        }
                    }
                    intent.putExtra("selections", selectedIds);
                    intent.putExtra("callingClass", callingClass);
                    // Child checkboxes stay enabled only if this screen's checkboxes are enabled
                    // and the tapped entry is not checked.
                    intent.putExtra("CheckboxesEnabled", !((entries.get(groupPosition).checked != null && entries.get(groupPosition).checked) || !checkboxesEnabled));
                    intent.putExtra("OnlySelectOne", onlySelectOne);
                    intent.putExtra("requestCode", requestCode);
                    intent.putExtra("gps_lat", gpsLat);
                    intent.putExtra("gps_lon", gpsLon);
                    // The child's finish returns its merged set, which onActivityResult picks up.
                    startActivityForResult(intent, 144);
                }
                return false;
            }
        });

        final CheckBox cb = (CheckBox) findViewById(R.id.checkbox_selectall);
        if (cb != null) {
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (entries != null) {
                        // Only rows with a non-null checked state are toggled.
                        for (ListEntry en : entries) {
                            if (en.checked != null) en.checked = isChecked;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            if (onlySelectOne) cb.setVisibility(View.INVISIBLE);
        }

        ImageButton btnReset = (ImageButton) findViewById(R.id.btnResetSelection);
        // The group level offers neither reset nor select-all.
        if (isGroupSelection) {
            btnReset.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
        }

        Button btnApplySelection = (Button) findViewById(R.id.btnApply);
        Button btnCancelSelection = (Button) findViewById(R.id.btnCancel);

        if (onlySelectOne) {
            btnReset.setVisibility(View.INVISIBLE);
            btnApplySelection.setVisibility(View.GONE);
        } else {
            btnReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ConfirmDialog qDlg = new ConfirmDialog(SelectOfflineActivity.this, getString(R.string.reset_selection), ConfirmDialog.DialogButtons.twoButtons);
                    qDlg.listener = new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onPositive(Boolean checked) {
                            // Reset clears both the stored ids and the visible row states, so
                            // nothing from earlier levels survives.
                            if (selectedIds != null) selectedIds.clear();
                            if (entries != null) {
                                for (ListEntry en : entries) {
                                    if (en.checked != null) en.checked = false;
                                }
                            }
                            if (cb != null) cb.setChecked(false);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegative(Boolean checked) {
                        }
                    };
                    qDlg.show();

                }
            });

            btnApplySelection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Apply does nothing until the rows have loaded; it then merges the row states
                    // and relaunches the caller with applyChanges true.
                    if (entries != null) {
                        for (ListEntry en : entries) {
                            if (en.checked != null) {
                                if (en.checked) selectedIds.add(en.id);
                                else selectedIds.remove(en.id);
                            }
                        }
                        launchCallingActivity(true);
                    }
                }
            });
        }

        btnCancelSelection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel drops the selection: with selectedIds null, the relaunch carries no
                // selections extra and applyChanges is false.
                if (selectedIds != null) selectedIds.clear();
                selectedIds = null;
                launchCallingActivity(false);
            }
        });

        EditText et = (EditText) findViewById(R.id.edit_search_cat);
        ToggleButton toggle = (ToggleButton) findViewById(R.id.btn_search_category);

        et.setVisibility(View.GONE);
        toggle.setVisibility(View.GONE);

        // If hasMapPackages returns true, a progress dialog is shown until onPackageFetched.
        // Otherwise the listener is detached, a message is shown and the caller is relaunched
        // without selections.
        mapLoader = new MapDownloadTask(this);
        if (mapLoader.hasMapPackages()) toggleProgressDialog(true);
        else {
            mapLoader.loader.removeListener(mapLoader);
            AppUtils.showMessageAsync(getString(R.string.map_is_on_progress));
            selectedIds.clear();
            selectedIds = null;
            launchCallingActivity(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child level's result replaces this level's set; a null result or a result without
        // the extra yields a new empty set.
        selectedIds = restoreSelections(null, data, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Collapses every group on resume, so the list reopens fully collapsed.
        if (adapter != null) {
            ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                lv.collapseGroup(i);
            }
        }
    }

    // Sorts by title, treating umlauts like their base vowels
    public class NameComparator implements Comparator<ListEntry> {
        @Override
        public int compare(ListEntry a, ListEntry b) {
            // Example: "Österreich" becomes "osterreich" and sorts between "niederlande" and
            // "polen"; only ä, ö and ü are mapped.
            String name1 = a.title.toLowerCase();
            String name2 = b.title.toLowerCase();
            name1 = name1.replaceAll("\u00E4", "a");
            name1 = name1.replaceAll("\u00F6", "o");
            name1 = name1.replaceAll("\u00FC", "u");
            name2 = name2.replaceAll("\u00E4", "a");
            name2 = name2.replaceAll("\u00F6", "o");
            name2 = name2.replaceAll("\u00FC", "u");
            return name1.compareTo(name2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts the calling class with the selection, the request code and applyChanges, which is
     * true for apply and false for cancel. Only in single-select mode is the same intent also set
     * as this activity's result.
     */
    public void launchCallingActivity(boolean isCallback) {
        Intent intent;
        intent = new Intent(SelectOfflineActivity.this, callingClass);
        DebugLog.start("call activity: ").append(callingClass.getName()).toString();
        // With CLEAR_TOP, if an OptionsDetailsActivity is already in the task, the activities
        // above it, this one included, are closed.
        if (callingClass == OptionsDetailsActivity.class) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (selectedIds != null) intent.putExtra("selections", selectedIds);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("showApp", true);
        intent.putExtra("applyChanges", isCallback);
        if (selectedIds != null)
        	DebugLog.start("selections: ").append(selectedIds.size()).toString();
        if (onlySelectOne)
        	setResult(Activity.RESULT_OK, intent);
        startActivity(intent);
    }

    /**
     * Every finish merges the visible row states and returns the set and the context extras as
     * RESULT_OK. The parent level's onActivityResult reads them; after a cancel no selections
     * extra is sent.
     */
    @Override
    public void finish() {
        if (entries != null && selectedIds != null) {
            for (ListEntry en : entries) {
                if (en.checked != null) {
                    if (en.checked) selectedIds.add(en.id);
                    else selectedIds.remove(en.id);
                }
            }
        }

        Intent intent = new Intent();
        if (selectedIds != null) intent.putExtra("selections", selectedIds);
        intent.putExtra("callingClass", callingClass);
        intent.putExtra("OnlySelectOne", onlySelectOne);
        intent.putExtra("gps_lat", gpsLat);
        intent.putExtra("gps_lon", gpsLon);
        intent.putExtra("requestCode", requestCode);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onPackageInstalled(MapDownloadTask task, MapPackage mapPackage, MapLoader.ResultCode resultCode) {

    }

    @Override
    public void onUpdateChecked(MapDownloadTask task, boolean z, String s, String s1, MapLoader.ResultCode resultCode) {

    }

    @Override
    public void onPackageUpdated(MapDownloadTask task, MapPackage mapPackage, MapLoader.ResultCode resultCode) {

    }

    @Override
    public void onPackageFetched(MapDownloadTask task, MapPackage pkg, MapLoader.ResultCode resultCode) {
        DebugLog.start("mapLoaderResultCode: ").append(resultCode.name()).toString();
        // The listener is removed first, so this runs once per MapDownloadTask.
        task.loader.removeListener(task);
        // After a cancel (null set) no rows are built.
        if (selectedIds == null) return;
        // When nothing is selected yet, every package two levels below the root that is installed
        // or partially installed is preselected.
        if (selectedIds.isEmpty() && pkg != null) {
            List<MapPackage> children = pkg.getChildren();
            List<MapPackage> countryChildren2;
            for (MapPackage countryPack : children) {
                countryChildren2 = countryPack.getChildren();
                for (MapPackage mapPackage : countryChildren2) {
                    if (mapPackage.getInstallationState() == MapPackage.InstallationState.INSTALLED || mapPackage.getInstallationState() == MapPackage.InstallationState.PARTIALLY_INSTALLED)
                        selectedIds.add(mapPackage.getId());
                }
            }
        }

        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.list);

        boolean showSelectAll = false;
        // Group level: one expandable, non-checkable row per child of the root, with checked left
        // null.
        if (isGroupSelection) {
            if (pkg != null) {
                entries = new ArrayList<ListEntry>(pkg.getChildren().size());
                for (MapPackage child : pkg.getChildren()) {
                    DebugLog.start("children: ").append(child.getTitle()).append("/").append(child.getInstallationState().toString()).toString();
                    // A child whose row cannot be built is logged and skipped, so the rest still
                    // appear.
                    try {
                        entries.add(new ListEntry(child.getId(), null, child.getTitle(), getString(R.string.needed_space_total) + ": " + new DecimalFormat().format(child.getSize() / 1024) + "MB", true, false, null));
                    } catch (Exception e) {
                        DebugLog.start("# 897972: ").append(e.toString()).toString();
                    }
                }
            }
        } else {
            // Select-all is shown at region level unless only one row may be picked.
            showSelectAll = !onlySelectOne;

            listView.setItemsCanFocus(true);
            if (pkg != null) {
                for (MapPackage countryPack : pkg.getChildren()) {
                    DebugLog.start("children: ").append(countryPack.getTitle()).append("/").append(countryPack.getInstallationState().toString()).toString();
                    // Only the country whose id equals groupId is turned into rows, one per
                    // region; if none matches, entries stays null and the failure branch below
                    // runs.
                    if (countryPack.getId() == groupId) {
                        entries = new ArrayList<ListEntry>(countryPack.getChildren().size());

                        for (MapPackage regionPack : countryPack.getChildren()) {
                            DebugLog.start("children: ").append(regionPack.getTitle()).append("/").append(regionPack.getInstallationState().toString()).toString();
                            entries.add(new ListEntry(regionPack.getId(), null, regionPack.getTitle(),
                                    getString(R.string.needed_space) + ": " + new DecimalFormat().format(regionPack.getSize() / 1024) + "MB", true, true,
                                    onlySelectOne ? null : selectedIds.contains(regionPack.getId())));
                        }
                        break;
                    }
                }
            }
        }
        if (entries != null) {
            DebugLog.start("mEntries size: ").append(entries.size()).toString();
            Collections.sort(entries, new NameComparator());
            final boolean selectAllVisible = showSelectAll;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new SelectOfflineAdapter(SelectOfflineActivity.this, entries);
                    adapter.selectionMode = !checkboxesEnabled;
                    listView.setAdapter(adapter);
                    CheckBox cb = (CheckBox) SelectOfflineActivity.this.findViewById(R.id.checkbox_selectall);
                    if (cb != null) {
                        if (selectAllVisible) cb.setVisibility(View.VISIBLE);
                        else cb.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // No rows: a failure message is shown, and finish returns the current selection to the
            // parent.
            AppUtils.showMessageAsync(getString(R.string.map_download_failed));
            finish();
        }
        toggleProgressDialog(false);
    }

    /**
     * One list row. checked is a Boolean, so null marks a row without a selection state, distinct
     * from unchecked.
     */
    public static class ListEntry {
        public int id;
        public Drawable icon;
        public String title;
        public String subtitle;
        public boolean expandable;
        public boolean checkable;
        public Boolean checked;

        public ListEntry(int id, Drawable icon, String title, String subtitle, boolean expandable, boolean checkable, Boolean checked) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.expandable = expandable;
            this.checkable = checkable;
            this.checked = checked;
        }
    }
}
