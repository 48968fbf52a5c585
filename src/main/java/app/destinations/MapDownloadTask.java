/*
 * Wraps the shared MapLoader to fetch the map package tree and to install or uninstall the
 * packages two levels below its root. It forwards each loader result to a MapLoaderListener. Every
 * request is asynchronous: a method such as hasMapPackages only starts it, and the completion
 * later arrives in one of the MapLoader.Listener overrides, which relays it to callback. The
 * static helpers build a one-shot task whose anonymous listener reacts to the fetched tree. The
 * task removes itself from the loader when its flow ends, so listeners do not pile up on the
 * singleton.
 */
package app.destinations;

import android.app.Activity;
import android.content.Intent;

import app.gui.cockpit.BaseActivity;

import app.settings.AppSettings;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Check for updates and download maps if desired.
 *
 */
public class MapDownloadTask implements MapLoader.Listener {
    /**
     * Receives the relayed loader results. The owner argument lets one anonymous listener reach
     * the task's loader and helper methods.
     */
    public interface MapLoaderListener {
        void onPackageFetched(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result);
        void onPackageInstalled(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result);
        void onPackageUpdated(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result);
        void onUpdateChecked(MapDownloadTask owner, boolean updateNeeded, String packageVersion, String updateVersion, MapLoader.ResultCode result);
        void onProgress(int progress);
    }

    @Override
    public void onInstallationSize(long i, long j) {
    }

    public MapLoaderListener callback;
    /**
     * MapLoader is a shared singleton. Each task registers itself in the constructor and has to be
     * removed again, or it keeps receiving the results of later requests.
     */
    public MapLoader loader = MapLoader.getInstance();

    /**
     * The argument must implement MapLoaderListener. Any other object fails the cast with
     * ClassCastException, and by then the task is already registered on the loader.
     */
    public MapDownloadTask(Object callback) {
        loader.addListener(this);
        this.callback = (MapLoaderListener) callback;
    }

    /**
     * Only starts the package list request, and the boolean says whether it started. The tree
     * itself arrives later through onGetMapPackagesComplete.
     */
    public boolean hasMapPackages() {
        return loader.getMapPackages();
    }

    /**
     * Checks installed packages two levels below pkg and uninstalls any not contained in supplied
     * id set.
     * @param notToRemove list of ids that should not be removed
     * @param pkg parent package for the subtree
     * @return true if pkg was not null
     */
    public boolean uninstallPackages(HashSet<Integer> notToRemove, MapPackage pkg) {
        boolean processed = false;
        if (pkg != null) {
            processed = true;
            // A set, so each id is requested once even if it is seen twice.
            HashSet<Integer> toRemove = new HashSet<Integer>(30);
            // Add all other packages that are at least partially installed to be uninstalled.
            for (MapPackage country : pkg.getChildren()) {
                for (MapPackage state: country.getChildren()) {
                    // Both full and partial installations count. A null notToRemove removes every
                    // such package, which is how checkAndUpdateMaps clears everything.
                    if (
                            state.getInstallationState() == MapPackage.InstallationState.INSTALLED
                                    || state.getInstallationState() == MapPackage.InstallationState.PARTIALLY_INSTALLED
                            ) {
                        // If it is not supposed to be installed, add to list that will be uninstalled.
                        if (notToRemove == null || !notToRemove.contains(state.getId())) {
                            toRemove.add(state.getId());
                        }
                    }
                }
            }
            // With nothing to remove, no loader call is made, and the listener is told
            // NO_UPDATE_TO_PERFORM at once. Otherwise the result comes later through
            // onUninstallMapPackagesComplete.
            if (toRemove.size() > 0) {
                DebugLog.newBuilder("uninstall: ").append(toRemove.toString()).toString();
                loader.uninstallMapPackages(new ArrayList<Integer>(toRemove));
            } else {
                callback.onPackageUpdated(this, pkg, MapLoader.ResultCode.NO_UPDATE_TO_PERFORM);
            }
        }
        return processed;
    }

    @Override
    public void onCheckForUpdateComplete(boolean updateNeeded, String packageVersion, String updateVersion, MapLoader.ResultCode result) {
        callback.onUpdateChecked(this, updateNeeded, packageVersion, updateVersion, result);
    }

    @Override
    public void onGetMapPackagesComplete(MapPackage pkg, MapLoader.ResultCode result) {
        callback.onPackageFetched(this, pkg, result);
    }

    @Override
    public void onInstallMapPackagesComplete(MapPackage pkg, MapLoader.ResultCode result) {
        callback.onPackageInstalled(this, pkg, result);
    }

    @Override
    public void onPerformMapDataUpdateComplete(MapPackage pkg, MapLoader.ResultCode result) {
        // A data update completion is reported through onPackageInstalled, the same way as an
        // install.
        callback.onPackageInstalled(this, pkg, result);
    }

    @Override
    public void onProgress(int progress) {
        String msg = "progress: " + progress + "%";
        // The percentage is passed straight through to the listener.
        callback.onProgress(progress);
    }

    @Override
    public void onUninstallMapPackagesComplete(MapPackage pkg, MapLoader.ResultCode result) {
        // An uninstall completion surfaces as onPackageUpdated. That is also where
        // uninstallPackages reports an empty removal list.
        callback.onPackageUpdated(this, pkg, result);
    }

    /**
     * Install missing packages only.
     * @param toBeInstalled list of ids that should be installed
     * @param pkg the package we retrieved
     * @return true if pkg was not null, false otherwise
     */
    public boolean installPackages(HashSet<Integer> toBeInstalled, MapPackage pkg) {
        // Works on a copy, so ids that are already installed can be dropped without changing the
        // caller's set. toBeInstalled must not be null, since it is cloned before the pkg check.
        HashSet<Integer> toInstall = (HashSet<Integer>)toBeInstalled.clone();
        boolean processed = false;
        if (pkg != null) {
            processed = true;
            for (MapPackage country : pkg.getChildren()) {
                for (MapPackage state : country.getChildren()) {
                    // Only fully installed packages are dropped from the request. Example: wanting
                    // {3,5}, with 3 installed and 5 partially installed, requests {5}.
                    if (state.getInstallationState() == MapPackage.InstallationState.INSTALLED
                            && toBeInstalled.contains(state.getId())
                            ) {
                        toInstall.remove(state.getId());
                    }
                }
            }
            // As with uninstalling, an empty request skips the loader and reports
            // NO_UPDATE_TO_PERFORM immediately through onPackageInstalled.
            if (toInstall.size() > 0) {
                DebugLog.newBuilder("install: ").append(toInstall.toString()).toString();
                loader.installMapPackages(new ArrayList<Integer>(toInstall));
            } else {
                callback.onPackageInstalled(this, pkg, MapLoader.ResultCode.NO_UPDATE_TO_PERFORM);
            }
        }
        return processed;
    }

    /**
     * Gather packages two levels below root that are in the given state.
     * @param root mappackage instance to search
     * @param state installation state to match
     * @return list of found packages
     */
    public ArrayList<MapPackage> getPackagesInState(
            MapPackage root,
            MapPackage.InstallationState state
    ) {
        // For a null root this returns an empty list, not null.
        ArrayList<MapPackage> result = new ArrayList<MapPackage>(30);
        if (root != null) {
            for (MapPackage country : root.getChildren()) {
                for (MapPackage region : country.getChildren()) {
                    if (region.getInstallationState() == state) {
                        result.add(region);
                    }
                }
            }
        }
        return result;
    }

    public interface MapDownloadCallback {
        void onResult(boolean result);
    }

    /**
     * Uninstalls all installed or partially installed packages.
     * @param activity to show progress dialogs from or null in background
     * @param callback to set busy state after start or finished upgrades
     * @return true if the package list request was started.
     */
    public static boolean checkAndUpdateMaps(BaseActivity activity, final MapDownloadCallback callback) {
        // The flow has three steps: request the package tree, then on arrival uninstall every
        // installed or partially installed region, then report once the uninstall completes or
        // there was nothing to remove. The update-check, install and progress events are ignored.
        MapDownloadTask downloader = new MapDownloadTask(new MapLoaderListener() {
            @Override
            public void onUpdateChecked(MapDownloadTask owner, boolean updateNeeded, String packageVersion, String updateVersion, MapLoader.ResultCode result) {
            }

            @Override
            public void onPackageFetched(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
                // Uninstall all installed packages.
                if (!owner.uninstallPackages(null, pkg)) {
                    // uninstallPackages returns false only for a null tree, so the flow ends here
                    // with false.
                    owner.loader.removeListener(owner);
                    callback.onResult(false);
                }
            }

            @Override
            public void onPackageInstalled(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
            }

            @Override
            public void onPackageUpdated(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
                // Also reached for NO_UPDATE_TO_PERFORM, which counts as success.
                owner.loader.removeListener(owner);
                // Any other result code, such as a failed uninstall, reports false.
                callback.onResult(result == MapLoader.ResultCode.OPERATION_SUCCESSFUL || result == MapLoader.ResultCode.NO_UPDATE_TO_PERFORM);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        if (activity != null) {
            // The progress dialog is shown only when an activity is supplied; background callers
            // pass null.
            activity.toggleProgressDialog(true);
        }
        boolean result = downloader.hasMapPackages();
        // If the request did not start, the listener is removed and the callback gets false.
        if (!result) {
            downloader.loader.removeListener(downloader);
            callback.onResult(false);
        }
        // True means only that the request started. The final outcome arrives through callback.
        return result;
    }

    /**
     * Asks the user to install offline maps when no region is fully installed, unless the user
     * opted out. Fetching the package list needs online mode. The engine is switched online for
     * the request, and the earlier mode is restored when the tree arrives or when the request
     * fails to start.
     */
    public static void ensureOfflineMaps(final Activity activity, final MapDownloadCallback callback) {
        // A final holder, because the anonymous listener runs later and has to read the mode saved
        // before going online.
        final AtomicBoolean onlineMode = new AtomicBoolean();
        MapDownloadTask downloader = new MapDownloadTask(new MapLoaderListener() {
            @Override
            public void onUpdateChecked(MapDownloadTask owner, boolean updateNeeded, String packageVersion, String updateVersion, MapLoader.ResultCode result) {
            }

            @Override
            public void onPackageFetched(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
                // The saved online mode is restored first, whatever the result.
                MapEngine.setOnline(onlineMode.get());
                if (result == MapLoader.ResultCode.OPERATION_SUCCESSFUL && pkg != null) {
                    ArrayList<MapPackage> packages = owner.getPackagesInState(
                            pkg,
                            MapPackage.InstallationState.INSTALLED);
                    // Offline maps count as missing when no region is fully installed; partial
                    // installs do not count.
                    if (packages.isEmpty()) {
                        if (callback != null) {
                            // The callback gets false before the dialog is shown, so it does not
                            // wait for the user's answer.
                            callback.onResult(false);
                        }
                        final ConfirmDialog dialog = new ConfirmDialog(
                                activity,
                                PoibaseApp.instance.getString(R.string.install_offline_maps_now),
                                ConfirmDialog.DialogButtons.twoButtons);
                        // The don't-show box starts checked. Confirming or declining then both
                        // stop future prompts, unless the user unchecks it.
                        dialog.dontShowChecked = true;
                        dialog.positiveText = PoibaseApp.instance.getString(R.string.str_yes);
                        dialog.negativeText = PoibaseApp.instance.getString(R.string.later);
                        dialog.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onPositive(Boolean dontShow) {
                                if (dontShow == true) {
                                    AppSettings.instance.setDontAskOfflineMaps(true, AppSettings.SaveMode.SET_AND_SAVE);
                                }
                                Intent intent = new Intent(PoibaseApp.instance, OptionsDetailsActivity.class);
                                intent.putExtra("ITEM", 3);
                                // With a null activity nothing is opened, although the opt-out has
                                // already been saved.
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onNegative(Boolean dontShow) {
                                if (dontShow == true) {
                                    AppSettings.instance.setDontAskOfflineMaps(true, AppSettings.SaveMode.SET_AND_SAVE);
                                }
                            }
                        };
                        dialog.show();
                    } else {
                        // We have at least one installed package so do not ask for install again
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                    // Removed after either outcome of the check, so this one-shot task stops
                    // receiving loader events.
                    owner.loader.removeListener(owner);
                } else {
                    owner.loader.removeListener(owner);
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onPackageInstalled(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
            }

            @Override
            public void onPackageUpdated(MapDownloadTask owner, MapPackage pkg, MapLoader.ResultCode result) {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // When the user has opted out, nothing is requested and callback is never called.
        if (!AppSettings.instance.isDontAskOfflineMaps()) {
            // Go online temporarily to fetch the package list; the previous mode is restored afterwards.
            onlineMode.set(MapEngine.isOnlineEnabled());
            MapEngine.setOnline(true);
            // If the request does not start, the listener is removed and the mode restored here.
            // callback is not called in this case.
            if (!downloader.hasMapPackages()) {
                downloader.loader.removeListener(downloader);
                MapEngine.setOnline(onlineMode.get());
            }
        }
    }
}
