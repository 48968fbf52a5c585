/*
 * Holds the app-wide static caches. clearAll unregisters each warner route's points and zeroes its
 * timestamp, then wipes icon files and memory, route entries and categories; mapLayerCache is left
 * untouched.
 */
package poi.cache;

import app.destinations.RouteLayer;
import app.destinations.WarnerRouteManager;

public class CacheManager
{
	public static PoiEntryCache routeCache = new PoiEntryCache();
	public static PoiCache poiCache = new PoiCache();
	public static IconCache iconCache = new IconCache();
	public static MapLayerCache mapLayerCache = new MapLayerCache();

	public static void clearAll()
	{
		for (RouteLayer rl : WarnerRouteManager.instance.warnerRoutes)
		{
			rl.unregisterPoints();
			rl.timestamp = 0L;
		}
		iconCache.resetDirectories();
		routeCache.clear();
		poiCache.clear();
	}
}
