/*
 * Map download callback that hides the progress dialog, reports progress 101 to the fragment and
 * posts a refresh, whatever the result flag says.
 */
package app.gui.cockpit;

import app.destinations.MapDownloadTask;

public class UpdateCampingResultCallback implements MapDownloadTask.MapDownloadCallback
{
    public final UpdateCampingCallback outer;

    public UpdateCampingResultCallback(UpdateCampingCallback outer)
    {
        this.outer = outer;
    }

    @Override public void onResult(boolean mapPackages)
    {
        if (outer.activity!=null) outer.activity.toggleProgressDialog(false);
        outer.listener.fragment.onProgress(101);
        OptionsFragment.postRefresh(outer.listener.fragment,outer.listener.bundle);
    }
}
