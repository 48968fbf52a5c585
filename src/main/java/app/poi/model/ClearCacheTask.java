/*
 * Runnable whose run rebuilds the polylines of the shared WarnerRouteManager instance; the client
 * argument is not kept.
 */
package app.poi.model;

import app.destinations.WarnerRouteManager;

public class ClearCacheTask implements Runnable
{
    public ClearCacheTask(PoiServerClient parent)
    {
    }
    @Override
    public void run()
    {
        WarnerRouteManager.instance.buildPolylines();
    }
}
