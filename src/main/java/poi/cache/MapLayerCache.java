/*
 * Caches one InfoBubble per point id, holding its map marker, an optional price bubble and any
 * radius or sector overlays, and keeps them in step with the MapController. createLayer builds a
 * layer from a Poi: it picks the category, loads the icon through iconCache if needed, scales and
 * decorates it, sets title, z-order and anchor, and adds speed-camera overlays through
 * updateRadius and createSector. removeLayer drops an entry and its map objects; flushLayers only
 * takes shown objects off the map. All access to layers holds lock, which createLayer keeps even
 * while downloading a missing icon.
 */
package poi.cache;

import android.graphics.PointF;
import android.util.SparseArray;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.MapCircle;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapPolygon;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.WarnerRouteManager;
import app.gui.cockpit.MapController;
import app.marker.InfoBubble;
import app.marker.MarkerImageHolder;
import app.marker.PoiTileLoader;
import app.poi.model.CategoryDao;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiContact;
import app.settings.AppSettings;
import app.settings.range.SpritPriceLabelSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapLayerCache
{
	public SparseArray<InfoBubble> layers = new SparseArray<>(512);
	public final Object lock = new Object();

	public void clear()
	{
		synchronized (lock)
		{
			layers.clear();
		}
	}

	/**
	 * With a null controller nothing is taken off the map, but the entry is still removed and
	 * marked hidden.
	 */
	public void removeLayer(MapController mapController, int poiId)
	{
		synchronized (lock)
		{
			InfoBubble layer = layers.get(poiId);
			if (layer != null)
			{
				if (mapController != null)
				{
					mapController.removeMapObject(layer.marker);
					if (layer.bubbleMarker != null)
					{
						mapController.removeMapObject(layer.bubbleMarker);
					}
					if (layer.hasOverlays())
					{
						for (MapObject overlay : layer.overlays)
						{
							mapController.removeMapObject(overlay);
						}
					}
				}
				else
				{
					String log = "mapLayer == null!! " + poiId;
				}
				layers.remove(poiId);
				layer.shown = false;
			}
		}
	}

	public InfoBubble createLayer(MapController mapController, Poi poi, int radius, boolean shown, boolean checkScale, boolean ignoreFilters)
	{
		if (poi == null)
		{
			return null;
		}
		Category cat = CacheManager.poiCache.getPoi(poi.categoryIds.get(0));
		// Potential mobile categories are skipped unless the poi's timestamp is recent or from the
		// same day, or ignoreFilters is set; cat is null when the first category is not cached.
		if (cat != null && ignoreFilters == false && cat.isPotentialMobile() && !AppUtils.isRecentOrSameDay(poi.getTimestamp()))
		{
			return null;
		}

		// we implicitely assume, that the first category is the most important.
		// if the poi is currently open, the first flagged category is used instead.
		PoiContact contact = poi.contact;
		boolean open = contact != null && contact.currentlyOpened != null && contact.currentlyOpened == 2;
		if (open)
		{
			for (int category : poi.categoryIds)
			{
				Category other = CacheManager.poiCache.getPoi(category);
				if (other != null && other.flagged)
				{
					cat = other;
					poi.insertCategory(0, category);
					break;
				}
			}
		}
		else if (cat != null)
		{
			// When the first category is flagged, the first id outside 23990 to 23996 is passed to
			// insertCategory at index 0; cat is not replaced, so scaling below still uses the
			// flagged category.
			if (cat.flagged)
			{
				for (int category : poi.categoryIds)
				{
					if (category >= 23990 && category <= 23996)
					{
						continue;
					}
					poi.insertCategory(0, category);
					break;
				}
			}
		}

		synchronized (lock)
		{
			boolean update = false;

			InfoBubble layer = layers.get(poi.poiId);
			// checkScale adds two steps to iconScale, capped at 5; iconScale 4 becomes 5, not 6.
			int iconZoom = checkScale ? 2 : 0;

			if (layer != null)
			{
				update = true;
			}
			// An existing layer is rebuilt only when its marker height differs from the freshly
			// resized icon, such as after the scale setting changed; removeLayer re-enters lock,
			// which reentrancy allows.
			if (checkScale && layer != null)
			{
				MarkerImageHolder mi = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));
				if (mi != null)
				{
					int scale = Math.min(AppSettings.iconScale + iconZoom, 5);
					Image resized = CacheManager.iconCache.resizeImage(cat, mi.image, scale);
					if (layer.marker.getIcon().getHeight() != resized.getHeight())
					{
						update = false;
						removeLayer(mapController, poi.poiId);
						layer = null;
					}
				}
			}
			if (update == false)
			{
				layer = new InfoBubble(poi.poiId);
				long timeStamp = System.currentTimeMillis();
				MarkerImageHolder mi = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));
				if (mi == null)
				{
					String log = "***** redownload icon FROM SERVER: " + String.valueOf(poi.categoryIds.get(0));

					// Loads synchronously while lock is held; on failure the category row is
					// deleted through CategoryDao and null is returned.
					boolean loaded = CacheManager.iconCache.loadIcon(poi.categoryIds.get(0), IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
					if (loaded == false)
					{
						log = "***** reload category FROM SERVER (redownload Icon): " + String.valueOf(poi.categoryIds.get(0));
						CategoryDao.deleteRow(poi.categoryIds.get(0));
					}
					else
					{
						mi = CacheManager.iconCache.getIcon(poi.categoryIds.get(0));
					}
				}
				if (mi == null)
				{
					return null;
				}
				if (mi != null)
				{
					int scale = Math.min(AppSettings.iconScale + iconZoom, 5);
					if (scale < 0)
					{
						return null;
					}
					Image resized = CacheManager.iconCache.resizeImage(cat, mi.image, scale);
					Image img = poi.decorate(resized, false);
					if (img == null)
					{
						return null;
					}
					MapMarker marker = new MapMarker(new GeoCoordinate(poi.latitude, poi.longitude), img);

					// The title is the name, or the status text when the name is empty; either is
					// cut to its first 30 characters plus "..." when longer.
					if (poi.getNameOrEmpty() == null || poi.getNameOrEmpty().length() <= 0)
					{
						if (poi.getStatusText() != null && poi.getStatusText().length() > 0)
						{
							if (poi.getStatusText().length() > 30)
							{
								marker.setTitle((poi.getStatusText().substring(0, 30) + "..."));
							}
							else
							{
								marker.setTitle(poi.getStatusText());
							}
						}
					}
					else
					{
						if (poi.getNameOrEmpty().length() > 30)
						{
							marker.setTitle((poi.getNameOrEmpty().substring(0, 30) + "..."));
						}
						else
						{
							marker.setTitle(poi.getNameOrEmpty());
						}
					}
					// Promoted pois get z-index 500, other categories their iconPriority, both
					// decluttered; speed cameras get 1000 with decluttering left off. A null cat
					// sets no z-index.
					if (poi.isPromoted())
					{
						marker.setDeclutteringEnabled(true);
						marker.setZIndex(500);
					}
					else if (cat != null && !cat.isSpeedcams())
					{
						marker.setDeclutteringEnabled(true);
						marker.setZIndex(cat.iconPriority);
					}
					else if (cat != null && cat.isSpeedcams())
					{
						marker.setZIndex(1000);

						// Overlays reach the map only when the layer is shown and speedcamsOnly is
						// 1 or the updater has a map state; otherwise updateRadius just stores
						// them.
						boolean speedcamDataExists = MapController.speedcamsOnly == 1;
						if (!speedcamDataExists)
						{
							speedcamDataExists = PoibaseApp.instance.getPoiUpdater().getMapState() != null;

							if (speedcamDataExists)
							{
								PoibaseApp.instance.getPoiUpdater().getMapState().isActive(PoibaseApp.instance.getPoiUpdater().getMapState().mapHolder);
							}
						}
						updateRadius(mapController, layer, radius, shown && speedcamDataExists);

						if (cat.isPotentialMobile())
						{
							// Shifts the anchor below the centre by a seventh of the width; a
							// 70x70 icon gets (35, 45). The halves use integer division before
							// conversion to float.
							float anchorX = marker.getIcon().getWidth() / 2;
							float anchorY = marker.getIcon().getHeight() / 2;
							anchorY += (float) marker.getIcon().getWidth() / 3.5f / 2;
							marker.setAnchorPoint(new PointF(anchorX, anchorY));
						}
					}
					layer.marker = marker;
					float numericValue = poi.getNumericLabel();

					// A price bubble needs a numeric label above -1, the label setting's valid
					// value 1 or 0, and decorate having returned resized itself.
					if (numericValue > -1f && ((SpritPriceLabelSetting.getInstance().getValidValue() == 1 || SpritPriceLabelSetting.SpritPriceLabelSettingHolder.instance.getValidValue() == 0) && img == resized))
					{
						String txt;
						// Per-tank mode multiplies by tankFillingSize and rounds, so 1.659 * 50 =
						// 82.95 shows "83 €"; otherwise the raw float is shown.
						if (AppSettings.pricePerTankFilling.isSet() == true)
						{
							txt = Math.round(numericValue * AppSettings.tankFillingSize) + " €";
						}
						else
						{
							txt = Float.toString(numericValue);
						}
						layer.createBubble(PoibaseApp.instance.getPoiUpdater().getMapState().activityRef.get(), PoibaseApp.instance.getPoiUpdater().getMapState().getMap(), txt);
					}
					layers.put(poi.poiId, layer);
					if (mapController != null && shown)
					{
						mapController.addMapObject(marker);
						if (layer.bubbleMarker != null)
						{
							mapController.addMapObject(layer.bubbleMarker);
						}
						layer.shown = true;
					}
				}
			}
			else
			{
				// An existing layer that needs no rebuild only gets lastUpdate refreshed, and null
				// is returned, so callers get a layer only when one was created.
				layer.lastUpdate = System.currentTimeMillis();
				layer = null;
			}
			return layer;
		}
	}

	/**
	 * Takes 100 permits from PoiTileLoader.requestLimiter, waiting up to 5000 ms; on timeout or
	 * interruption nothing is removed. Shown objects are collected under lock, marked hidden, then
	 * removed in one batch after the lock is released. Entries stay in layers.
	 */
	public void flushLayers(MapController mapController)
	{
		List<MapObject> ml = new ArrayList<>(128);

		try
		{
			if (PoiTileLoader.requestLimiter.tryAcquire(100, 5000, TimeUnit.MILLISECONDS))
			{
				synchronized (lock)
				{
					for (int i = 0; i < layers.size(); i++)
					{
						InfoBubble layer = layers.valueAt(i);
						if (layer == null || layer.shown == false)
						{
							continue;
						}
						ml.add(layer.marker);
						if (layer.bubbleMarker != null)
						{
							ml.add(layer.bubbleMarker);
						}
						if (layer.hasOverlays())
						{
							for (MapObject overlay : layer.overlays)
							{
								ml.add(overlay);
							}
						}
						layer.shown = false;
					}
				}
				if (mapController != null && ml.isEmpty() == false)
				{
					mapController.removeMapObjects(ml);
				}
				PoiTileLoader.requestLimiter.release(100);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public InfoBubble getLayer(int poiId)
	{
		synchronized (lock)
		{
			InfoBubble layer = layers.get(poiId);

			return layer;
		}
	}

	/**
	 * createLayer runs outside the lock with the routeCache poi, radius 0, not shown and filters
	 * applied, so the result can still be null.
	 */
	public InfoBubble getOrCreateLayer(MapController mapController, int poiId)
	{
		InfoBubble layer;
		synchronized (lock)
		{
			layer = layers.get(poiId);
		}
		if (layer == null)
		{

			layer = createLayer(mapController, CacheManager.routeCache.getPoi(poiId), 0, false, false, false);
		}
		return layer;
	}

	/**
	 * Matches by identity and skips hidden layers, so markers of flushed layers are not found.
	 */
	public InfoBubble findLayer(MapMarker marker)
	{
		synchronized (lock)
		{
			for (int i = 0; i < layers.size(); i++)
			{
				InfoBubble layer = layers.valueAt(i);
				if (layer == null || layer.shown == false)
				{
					continue;
				}
				if (layer.marker == marker)
				{
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * "Tortenstueck" erschaffen
	 */
	public MapObject createSector(MapController mapController, GeoCoordinate pos, int direction, int radius, boolean add)
	{
		// The sector spans searchAngle around direction + 180. Example: direction 90, searchAngle
		// 60 gives bounds 240 and 300, step 6, arc points 240 to 294 and a closing point at 300.
		// Each bound is wrapped by 360 only once.
		int oppositeDirection = direction + 180;
		int directionMin = oppositeDirection - (AppSettings.searchAngle / 2);
		int directionMax = oppositeDirection + (AppSettings.searchAngle / 2);

		if (directionMin >= 360)
		{
			directionMin -= 360;
		}
		if (directionMin < 0)
		{
			directionMin += 360;
		}
		if (directionMax >= 360)
		{
			directionMax -= 360;
		}
		if (directionMax < 0)
		{
			directionMax += 360;
		}

		GeoPolygon poly = new GeoPolygon();
		poly.add(pos);
		// Integer division: with searchAngle 45 the bounds are 44 apart but ten steps of 4 reach
		// only 36, so the last gap to directionMax is 8.
		int step = AppSettings.searchAngle / 10;
		for (int i = 0; i < 10; i++)
		{
			poly.add(GeoUtils.destinationCoordinate(pos, radius, directionMin));
			directionMin += step;
			if (directionMin > 359)
			{
				directionMin -= 360;
			}
		}
		poly.add(GeoUtils.destinationCoordinate(pos, radius, directionMax));
		MapPolygon sector = new MapPolygon(poly);
		sector.setFillColor(0x20_FF_00_00);
		sector.setLineWidth(0);
		sector.setZIndex(0);
		if (add == true && mapController != null && mapController.getMap() != null)
		{
			mapController.getMap().addMapObject(sector);
		}
		return sector;
	}

	/**
	 * Builds a circle for a poi without directions, otherwise one sector for each of its first two
	 * directions. Returns early for a null layer or poi, an uncached category, a category whose
	 * code WarnerRouteManager contains, or add requested without a map.
	 */
	public void updateRadius(MapController mapController, InfoBubble layer, int radius, boolean add)
	{
		if (layer == null)
		{
			return;
		}
		Poi poi = layer.getPoi();
		if (poi == null)
		{
			return;
		}
		Category category = CacheManager.poiCache.getPoi(poi.categoryIds.get(0));
		if (category == null || WarnerRouteManager.instance.containsCode(category.poiId))
		{
			return;
		}
		if (!(mapController != null && mapController.getMap() != null) && add == true)
		{
			return;
		}
		if (add == true && layer.overlays != null)
		{
			for (MapObject overlay : layer.overlays)
			{
				if (mapController != null && mapController.getMap() != null)
				{
					mapController.getMap().removeMapObject(overlay);
				}
			}
			layer.overlays.clear();
		}
		// A non-positive radius takes the category speed when that rounds above 0; a radius still
		// 0 becomes 50; distanceAtSpeed with firstWarningSpeed then gives the overlay radius.
		// Radius 0 with speed 80 passes 80, with speed 0 passes 50.
		int directionSpeed = (int) Math.round(category.getSpeedKmh());
		if (radius <= 0 && directionSpeed > 0)
		{
			radius = directionSpeed;
		}
		int minimumSpeed = 50;
		radius = GeoUtils.distanceAtSpeed(radius == 0 ? minimumSpeed : radius, AppSettings.firstWarningSpeed);

		if (poi.hasNoDirections())
		{
			MapCircle radiusCircle = new MapCircle(radius, new GeoCoordinate(poi.latitude, poi.longitude));
			radiusCircle.setFillColor(0x20_FF_00_00);
			radiusCircle.setLineWidth(0);
			if (layer.overlays == null)
			{
				layer.overlays = new ArrayList<>(1);
			}
			else
			{
				layer.overlays.clear();
			}
			layer.overlays.add(radiusCircle);
			radiusCircle.setZIndex(0);
			if (add)
			{
				mapController.getMap().addMapObject(radiusCircle);
			}
		}
		else
		{
			if (layer.overlays == null)
			{
				layer.overlays = new ArrayList<>(2);
			}
			else
			{
				layer.overlays.clear();
			}
			if (poi.getDirectionCount() > 0)
			{
				int direction = poi.directions.get(0);
				layer.overlays.add(createSector(mapController, new GeoCoordinate(poi.latitude, poi.longitude), direction, radius, add));
			}
			if (poi.getDirectionCount() > 1)
			{
				int direction = poi.directions.get(1);
				layer.overlays.add(createSector(mapController, new GeoCoordinate(poi.latitude, poi.longitude), direction, radius, add));
			}
		}
	}

}
