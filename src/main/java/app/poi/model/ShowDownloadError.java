/*
 * Runnable that shows the download-failed message in an info dialog on the given context.
 */
package app.poi.model;

import android.content.Context;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;

public class ShowDownloadError implements Runnable
{
    public final Context context;

    public ShowDownloadError(PoiServerClient poiServerClient, Context context)
    {
        this.context = context;
    }
    @Override public void run()
    {
        // The context is cast to BaseActivity, so any other Context type throws ClassCastException
        // here.
        AppUtils.showInfoDialog((BaseActivity) context, context.getString(R.string.download_failed));
    }
}
