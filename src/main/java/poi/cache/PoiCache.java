/*
 * Holds categories in a lock-guarded SparseArray keyed by poiId and marks any whose code
 * WarnerRouteManager contains as speed cameras. putPoi marks and stores; refreshPoi marks too, and
 * for an already cached id replaces the entry and reloads its icon synchronously, which can
 * download off the main thread.
 */
package poi.cache;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.WarnerRouteManager;
import app.poi.model.Category;

import java.util.ArrayList;
import java.util.List;

public class PoiCache
{
	public SparseArray<Category> pois = new SparseArray<>(3000);

	public final Object lock = new Object();

	public void clear()
	{
		synchronized (lock)
		{
			pois.clear();
		}
	}

	public void refreshPoi(Category poi2)
	{
		if (poi2 == null)
		{
			return;
		}
		if (WarnerRouteManager.instance.containsCode(poi2.poiId))
		{
			poi2.editable = false;
			poi2.type = "speedcams";

			if (!WarnerRouteManager.instance.isSpecialCode(poi2.poiId))
			{
				poi2.speedcamType = "potentialMobile";
			}
			if (WarnerRouteManager.instance.containsActiveCode(poi2.poiId))
			{
				poi2.name = PoibaseApp.instance.getString(R.string.daily_speedcam);
			}
		}

		// change is true for a new id, which goes to putPoi without an icon load; putPoi repeats
		// the marking, which only reassigns the same values.
		boolean change = !containsPoi(poi2.poiId);
		if (!change)
		{
			synchronized (lock)
			{
				pois.put(poi2.poiId, poi2);
			}
			String log = "redownload Icon: " + poi2.name;
			CacheManager.iconCache.loadIcon(poi2.poiId, IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
		}
		else
		{
			putPoi(poi2);
		}
	}

	public void putPoi(Category poi2)
	{
		if (WarnerRouteManager.instance.containsCode(poi2.poiId))
		{
			poi2.editable = false;
			poi2.type = "speedcams";

			if (!WarnerRouteManager.instance.isSpecialCode(poi2.poiId))
			{
				poi2.speedcamType = "potentialMobile";
			}
			if (WarnerRouteManager.instance.containsActiveCode(poi2.poiId))
			{
				poi2.name = PoibaseApp.instance.getString(R.string.daily_speedcam);
			}
		}

		synchronized (lock)
		{
			pois.put(poi2.poiId, poi2);
		}
	}

	public boolean containsPoi(int id)
	{
		synchronized (lock)
		{
			return pois.get(id) != null;
		}
	}

	public Category getPoi(int id)
	{
		synchronized (lock)
		{
			return pois.get(id);
		}
	}

	public List<Integer> getPoiIds()
	{
		// size() is read outside lock and only presizes the list; keys are copied under lock,
		// giving a snapshot in ascending key order.
		List<Integer> l = new ArrayList<>(pois.size());

		synchronized (lock)
		{
			for (int i = 0; i < pois.size(); i++)
			{
				l.add(pois.keyAt(i));
			}
		}
		return l;
	}
}
