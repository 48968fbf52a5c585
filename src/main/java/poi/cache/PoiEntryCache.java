/*
 * Keeps full POIs in a SparseArray keyed by poi id and draws or removes each POI's map layer
 * through CacheManager.mapLayerCache. Every read and write of the array is taken under lock, and
 * the many alias methods all route through getPoi, addPoi or removePoi. Map calls use the
 * controller they are given, or else the volatile mapController. Layer work runs outside the lock,
 * so the array and the map layers are not updated as one step.
 */
package poi.cache;

import android.util.SparseArray;

import app.gui.cockpit.MapController;
import app.poi.core.model.Poi;

/**
 * The cache of full POIs (search and route results, speed cameras) by poi id, kept as
 * CacheManager.routeCache. A POI is drawn through CacheManager.mapLayerCache on the map
 * controller given, or on the one set with setMapController when none is given. lock guards
 * entries.
 */
public class PoiEntryCache
{
	/**
	 * 1000 is only the starting size of the backing arrays; the array grows past it when more ids
	 * are added.
	 */
	public final SparseArray<Poi> entries = new SparseArray<>(1000);
	public final Object lock = new Object();
	/**
	 * Volatile because it is read by showPoi and removePoi without taking lock, possibly on a
	 * thread other than the one that set it.
	 */
	public volatile MapController mapController;

	public void setMapController(MapController mapController)
	{
		this.mapController = mapController;
	}

	public void clear()
	{
		synchronized (lock)
		{
			entries.clear();
		}
	}

	public Poi getPoi(int poiId)
	{
		synchronized (lock)
		{
			return entries.get(poiId);
		}
	}

	public Poi get(int poiId)
	{
		return getPoi(poiId);
	}

	public Poi findPoi(int poiId)
	{
		return getPoi(poiId);
	}

	public Poi getPoiById(int poiId)
	{
		return getPoi(poiId);
	}

	public boolean containsPoi(int poiId)
	{
		return getPoi(poiId) != null;
	}

	public boolean containsPoiId(int poiId)
	{
		return containsPoi(poiId);
	}

	/**
	 * Stores the poi, replacing an entry with the same id.
	 */
	public void addPoi(Poi poi)
	{
		synchronized (lock)
		{
			entries.put(poi.poiId, poi);
		}
	}

	public void put(Poi poi)
	{
		addPoi(poi);
	}

	/**
	 * Moves the poi to another id: the entry under its old id is dropped and it is stored under
	 * the new one.
	 */
	public void setPoiId(Poi poi, int poiId)
	{
		// Remove, re-id and put run under one lock, so no reader sees the poi under both ids or
		// under neither. When the new id equals the old one, the result is the same single entry.
		// A different poi already stored under the new id is replaced.
		synchronized (lock)
		{
			entries.remove(poi.poiId);
			poi.poiId = poiId;
			entries.put(poiId, poi);
		}
	}

	/**
	 * Stores the poi and, with a controller, draws it there.
	 */
	public void put(MapController controller, Poi poi)
	{
		addPoi(poi);
		if (controller != null)
		{
			showPoi(controller, poi);
		}
	}

	/**
	 * Draws the poi again: its old layer is removed and a new one is created.
	 */
	public void showPoi(MapController controller, Poi poi)
	{
		// With both controllers null, nothing is drawn, but the poi stays stored when called from
		// put.
		MapController target = controller != null ? controller : mapController;
		if (target != null)
		{
			// Removing first keeps a redraw from leaving the old layer beside the new one.
			CacheManager.mapLayerCache.removeLayer(target, poi.poiId);
			CacheManager.mapLayerCache.createLayer(target, poi, 0, true, false, false);
		}
	}

	/**
	 * Drops the poi and its layer; the layer's map objects are removed from the controller given,
	 * or from the one set with setMapController.
	 */
	public void removePoi(MapController controller, int poiId)
	{
		synchronized (lock)
		{
			entries.remove(poiId);
		}
		// Unlike showPoi, this passes the fallback to removeLayer even when it is null too.
		CacheManager.mapLayerCache.removeLayer(controller != null ? controller : mapController, poiId);
	}

	public void remove(MapController controller, int poiId)
	{
		removePoi(controller, poiId);
	}

	/**
	 * Takes in a poi id the server reports as deleted.
	 */
	public void store(MapController controller, int poiId)
	{
		// Only deletes; a reported id that is not stored leaves the array unchanged.
		removePoi(controller, poiId);
	}
}
