/*
 * Map loader listener that, once a package query is fetched, turns the installed subpackages into
 * an HTML message listing each title with its size, plus the total size, and shows it. Only
 * onPackageFetched does work; the other loader callbacks are empty. Before showing the message it
 * hides the progress dialog and detaches the task from its loader.
 */
package app.gui.cockpit;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.MapDownloadTask;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;

import app.util.DebugLog;

import java.util.ArrayList;

public class MapPackageListener implements MapDownloadTask.MapLoaderListener
{
    public final OptionsItemClickListener listener;
    public final BaseActivity activity;
    /**
     * Text placed ahead of the installed-maps list; header, when non-null, goes above everything
     * with two line breaks.
     */
    public final String prefix;
    public final String header;

    public MapPackageListener(OptionsItemClickListener listener, BaseActivity activity, String prefix, String header)
    {
        this.listener = listener;
        this.activity = activity;
        this.prefix = prefix;
        this.header = header;
    }

    @Override public void onPackageFetched(MapDownloadTask sender, MapPackage mapPackage, MapLoader.ResultCode resultCode)
    {
        if (activity!=null) activity.toggleProgressDialog(false);
        DebugLog.builder("is Offline: ").append(!MapEngine.isOnlineEnabled()).toString();
        String installedMaps = "";
        long sumSize = 0;
        ArrayList<MapPackage> mapPkgList = sender.getPackagesInState(mapPackage,MapPackage.InstallationState.INSTALLED);
        for (MapPackage mapPkg: mapPkgList)
        {
            // Each entry ends with ", ", e.g. "A (1 MB), B (2 MB), ", while the raw sizes are
            // summed and scaled by 1024 only when formatted.
            installedMaps = DebugLog.builder(installedMaps).append(mapPkg.getTitle()).append(" (")
                    .append(AppUtils.formatByteSize(mapPkg.getSize()*1024L,true)).append("), ").toString();
            sumSize+=mapPkg.getSize();
        }
        installedMaps = installedMaps.trim();
        // Trimming leaves a trailing comma, cut here: "A (1 MB), B (2 MB)," becomes "A (1 MB), B
        // (2 MB)". With no entries there is no comma, so the text depends on whether a root
        // package was returned.
        if (installedMaps.lastIndexOf(',')>0)
            installedMaps = installedMaps.substring(0,installedMaps.lastIndexOf(','));
        else if (mapPackage!=null)
            installedMaps =listener.fragment.getString(R.string.none);
        else
            installedMaps = listener.fragment.getString(R.string.not_available_offline);

        installedMaps = DebugLog.builderWith(prefix,"<br><br>").append(listener.fragment.getString(R.string.installed_maps)).append(" ").append(installedMaps).toString();
        String none = listener.fragment.getString(R.string.not_available_offline);
        // With no root package the total also reads not available, even though sumSize is 0 then.
        String sizeString = mapPackage!=null?AppUtils.formatByteSize(sumSize*1024L,true):none;
        installedMaps=DebugLog.builderWith(installedMaps,"<br>").append(listener.fragment.getString(R.string.total)).append(" ").append(sizeString).toString();
        // Removes the task from the loader so later loader events no longer reach it.
        sender.loader.removeListener(sender);
        if (header!=null)
            AppUtils.showMessageAsync(header+"<br><br>"+installedMaps);
        else
            AppUtils.showMessageAsync(installedMaps);
    }

    @Override public void onProgress(int percent) {}
    @Override public void onPackageInstalled(MapDownloadTask sender, MapPackage rootPackage, MapLoader.ResultCode resultCode) {}
    @Override public void onUpdateChecked(MapDownloadTask sender, boolean installingNotDownloading, String currentPackageName, String prefix, MapLoader.ResultCode resultCode) {}
    @Override public void onPackageUpdated(MapDownloadTask sender, MapPackage rootPackage, MapLoader.ResultCode resultCode) {}
}
