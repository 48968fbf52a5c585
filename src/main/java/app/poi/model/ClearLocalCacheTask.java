/*
 * Runnable whose run rebuilds the polylines of the shared WarnerRouteManager instance; the client
 * argument is not kept.
 */
package app.poi.model;

import app.destinations.WarnerRouteManager;

public class ClearLocalCacheTask implements Runnable
{
    public ClearLocalCacheTask(PoiServerClient parent)
    {
    }
    @Override
    public void run()
    {
        WarnerRouteManager.instance.buildPolylines();
    }
}
