package app.poi.model;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.calrenix.poibase.app.PoibaseApp;

import app.camping.CampingFilters;
import app.destinations.AppUtils;
import app.destinations.WarnerRouteManager;
import poi.cache.CacheManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one POI category parsed from the server JSON; fields are public and written
 * directly by the parsers below.
 */
public class Category {
	public int poiId;
	public Map<String,String> pictures = new HashMap<String, String>();

	public String name;
	public String externalId;
	public boolean premium;
	public boolean flagged = false;
	
	public String iconUrl = null;
	public String iconModified = "";
	public String altIconUrl = null;
	public String altIconModified = "";
	public String thumbnailUrl = null;
	public String speech;
	public boolean readable;
	public boolean editable;
	public boolean warningActivated;
	public String warningPicture;
	public String bannerText = "";
	public String type = "";
	public String speedLimit = "0";
	public String speedUnit = "kmh";
	public String speedcamType = "";
	public boolean arePrivate;
	public boolean areMerged;
	public int iconPriority = 100;
	
	/**
	 * Stays -1 when the JSON has no stats.pois.total, so -1 means unknown rather than zero POIs.
	 */
	public int poiTotal = -1;

	/**
	 * Guards both decoding and downloading of the icon file, so a bitmap is never decoded while
	 * the same file is being written.
	 */
	public final Object bitmapLock = new Object();
	public final Object downloadLock = new Object();
	
	public Boolean extraInConfig = null;
	public Boolean inCache = null;
	public Boolean pendingFlag = null;

	/**
	 * Parses category from JSONObject
	 * @param obj category JSON object
	 * @return category (Category). 
	 */
	public static Category fromJson(JSONObject obj) {
		Category cat = new Category();
		try {
			// A missing or non-integer "id" throws here and skips every later step, returning a
			// category with only defaults set.
			cat.poiId = obj.getInt("id");

			cat.externalId = obj.optString("external_id");
			
			// determine spot icon url
			JSONObject icons = obj.optJSONObject("icons");
			// Transparent icons win over standard ones: if "png_transparent" exists, "png" is
			// never read, even when the transparent entry has no usable size.
			if(icons != null) {
				// 1. Check transparent png icon
				JSONObject pngTransparent = icons.optJSONObject("png_transparent");
				if(pngTransparent != null) {
					// The 88px icon is preferred; only when it is absent are the 22px (main) and
					// 44px (alternate) icons taken.
					JSONObject size88 = pngTransparent.optJSONObject("size88x88");
					if(size88 != null) {
						cat.iconUrl = size88.optString("url");
						cat.iconModified = size88.optString("modified");
					} else {
						JSONObject size22 = pngTransparent.optJSONObject("size22x22");
						JSONObject size44 = pngTransparent.optJSONObject("size44x44");
						if(size22 != null) {
							cat.iconUrl = size22.optString("url");
							cat.iconModified = size22.optString("modified");
							
						}
						if(size44 != null) {
							cat.altIconUrl = size44.optString("url");
							cat.altIconModified = size44.optString("modified");
						}
					}
				} else {
					// 2. Check standard png icon
					JSONObject png = icons.optJSONObject("png");
					if(png != null) {
						// 2a. Try to fetch the 88px icon
						JSONObject size88 = png.optJSONObject("size88x88");
						if(size88 != null) {
							cat.iconUrl = size88.optString("url");
							cat.iconModified = size88.optString("modified");
						} else {
						// 2b. Try to fetch the smaller icons
							JSONObject size22 = png.optJSONObject("size22x22");
							JSONObject size44 = png.optJSONObject("size44x44");
							if(size22 != null) {
								cat.iconUrl = size22.optString("url");
								cat.iconModified = size22.optString("modified");
							}
							if(size44 != null) {
								cat.altIconUrl = size44.optString("url");
								cat.altIconModified = size44.optString("modified");
							}
						}
					}
				}
			}
			
			// 6. Put sponsored flag
			cat.premium = obj.optInt("premium") == 1;
			
			// 7. Modified date (read, not stored)
			obj.optString("modified");
			
			// 8. Set title string
			cat.name = AppUtils.getLocalizedName(obj.optJSONObject("name"));
			
			// **
			// * pictures
			// **
			JSONObject media = obj.optJSONObject("media");
			if(media != null) {
				JSONArray pictures = media.optJSONArray("pictures");
				if(pictures != null) {
					// A malformed picture entry is skipped alone, so one bad item does not drop
					// the rest.
					for(int i = 0;i < pictures.length();i++) {
						try {
							JSONObject picture = pictures.getJSONObject(i);
							cat.pictures.put(
									picture.getString("id"),
									picture.getString("url")
							);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// **
			// * settings (rights, speed limit, warning, ...)
			// **
			JSONObject settings = obj.optJSONObject("settings");
			// Must run after pictures are filled, because the warning picture is looked up by id
			// in the pictures map.
			if(settings != null)
				parseSettings(cat, settings);
			
			// **
			// * Statistics (POI count, ...)
			// **
									
			JSONObject stats = obj.optJSONObject("stats");
			if(stats != null)
			{
				try {
					JSONObject pois = stats.getJSONObject("pois");
					if(pois != null)
						cat.poiTotal = pois.getInt("total");
				} catch(Exception e) { AppUtils.noOp(); }
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return cat;		
	}
	
	/**
	 * Returns the speed limit as a simple integer number or 0 if not set (int).
	 */
	public int getSpeedLimit()
	{
		// Throws NumberFormatException for a non-numeric limit; the default "0" gives 0.
		if(speedLimit != null)
			return Integer.parseInt(speedLimit);
		return 0;
	}
	
	/**
	 * Returns the speed limit in km/h as a double (speedLimit and speedUnit
	 * are defined) or 0. 
	 */
	public double getSpeedKmh()
	{
		if(speedLimit == null)
			return 0;
		else if(speedUnit.compareToIgnoreCase("mph") == 0) { // Convert to km/h
			// For example, a limit of "50" with unit "MPH" is converted via milesToKm; any unit
			// other than mph, in any case, is taken as km/h.
			return AppUtils.milesToKm((double) Integer.parseInt(speedLimit));
		} else
			return Integer.parseInt(speedLimit);
	}

	/**
	 * Returns the current warning image as bitmap
	 * or null.
	 * @return icon bitmap (android.graphics.Bitmap)
	 */
	public Bitmap loadBitmap()
	{
		Bitmap bmp = null;
		// Shares the lock with downloadIcon so a half-written file is not decoded; decode errors
		// yield null.
		synchronized(bitmapLock) {
			try {
				bmp = BitmapFactory.decodeFile(
						PoibaseApp.instance.getFilesDir() + getIconPath()
				);
			} catch(Exception e) { AppUtils.noOp(); }
		}
		return bmp;
	}

	/**
	 * Returns the icon directory paths.
	 * @return icon path (String)
	 */
	public final String getIconPath() {
		// Path relative to the app files dir, for example id 17 gives "/warning/17.png".
		return "/warning/" + poiId + ".png";
	}
	
	public boolean hasIconFile() {
		File file = new File(PoibaseApp.instance.getFilesDir(), getIconPath());
		return file.exists();
	}
	
	/**
	 * Returns true if this category is on the active route (boolean).
	 */
	public boolean isBookmarked() {
		return WarnerRouteManager.instance.isOnActiveRoute(poiId);
	}
	
	public boolean isPotentialMobile() {
		return speedcamType.startsWith("potentialMobile");
	}
	
	/**
	 * Returns true if the category id is in one of the camping filter lists;
	 * the result is kept after the first lookup.
	 */
	public boolean isCached() {
		// Computed once and kept; later changes to poiId or the filter lists are not seen.
		if(inCache == null)
			inCache = CampingFilters.CAMPING_IDS.contains(poiId) ||
					  CampingFilters.STELLPLATZ_IDS.contains(poiId) ||
					  CampingFilters.CARAVAN_IDS.contains(poiId);
		return inCache;
	}
	
	public boolean isPois() {
		return type.compareToIgnoreCase("pois") == 0;
	}
	
	public boolean isRoute() {
		return type.compareToIgnoreCase("route") == 0;
	}
	
	public boolean isSpeedcams() {
		return type.compareToIgnoreCase("speedcams") == 0;
	}
	
	public boolean isWikipediaCategory() {
		return type.compareToIgnoreCase("wikipedia") == 0;
	}
	
	/**
	 * Potential mobile speed cams come and go, so their POIs are always loaded again.
	 */
	public boolean isForceRefresh() {
		return isPotentialMobile();
	}
	
	/**
	 * Downloads the warning icon for the category.
	 */
	public void downloadIcon() {
		// The shared executor is created lazily with four low-priority threads so icon downloads
		// do not compete with the UI.
		if(CacheManager.iconCache.loaderExecutor == null)
			 CacheManager.iconCache.loaderExecutor = Executors.newFixedThreadPool(
					 4, new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							t.setPriority(Thread.MIN_PRIORITY);
							return t;
						}
			 		});
		
		final String url = warningPicture;
		
		if(url != null) {
			synchronized(bitmapLock) {
				// The existence check and the queuing run under the lock; the download itself
				// takes the lock again on the worker thread.
				if(!hasIconFile()) {
					String logMessage = "**LADE WARN-BILD VON SERVER: " + url;
					CacheManager.iconCache.loaderExecutor.execute(
				    	new Runnable() {
							@Override
							public void run() {
								synchronized(bitmapLock) {
									AppUtils.downloadToFilesDir(url, getIconPath());
								}
							}
							    	
						});
				}
			} // synchronized
		}
	}
	
	/**
	 * Parses the settings
	 * (fills the category settings from JSONObject)
	 * @param category category to fill
	 * @param obj settings JSON object
	 */
	public static void parseSettings(Category category, JSONObject obj) {
		// A null settings object leaves the category unchanged.
		if(obj == null)
			return;
		
		try {
			// 2.1 PoiSettings (private, merged, rights)
			JSONObject pois = obj.optJSONObject("pois");
			if(pois != null) {
				category.arePrivate = pois.optInt("are_private") == 1;
				category.areMerged = pois.optInt("are_merged") == 1;
				category.type = pois.optString("type");
				
				// 2.1.1 Rights
				JSONObject rights = pois.optJSONObject("rights");
				if(rights != null) {
					// getInt throws when a right is missing, which ends parsing and skips icon
					// priority and flags below.
					category.editable = rights.getInt("editable") == 1;
					category.readable = rights.getInt("readable") == 1;
				}
				
				// 2.1.2 Warning (speed limit, activated)
				JSONObject warning = pois.optJSONObject("warning");
				if(warning != null) {
					category.warningActivated = warning.getInt("activated") == 1;
					// getJSONObject throws rather than returning null, so a warning without
					// "poiwarner" aborts the rest of the settings.
					JSONObject poiwarner = warning.getJSONObject("poiwarner");
					if(poiwarner != null) {
						JSONObject speech = poiwarner.optJSONObject("speech");
						if(speech != null)
							category.speech = AppUtils.getLocalizedName(speech);
						else
							category.speech = "";
					}
					
					// warning picture
					JSONArray warning_pictures = warning.optJSONArray("warning_pictures");
					if(warning_pictures != null) {
						for(int j = 0;j < warning_pictures.length();j++) {
							JSONObject warning_picture = warning_pictures.getJSONObject(j);
							if(warning_picture != null) {
								String key = warning_picture.getString("warning_key");
								String pictureId = warning_picture.getString("picture_id");
								// Only the picture whose key matches the device density is used;
								// the first match wins and a missing picture id leaves
								// warningPicture null.
								if(key.compareTo(PoibaseApp.instance.getDensity()) == 0) {
									category.warningPicture = category.pictures.get(pictureId);
									break;
								}
							}
						}
					}
					
					// cache speed limit, speed unit
					JSONObject speed = warning.getJSONObject("speed");
					if(speed != null) {
						// isNull checks keep the defaults "0" and "kmh" when the server sends null
						// or omits the value.
						if(!speed.isNull("limit"))
							category.speedLimit = speed.getString("limit");
						if(!speed.isNull("unit"))
							category.speedUnit = speed.getString("unit"); 
					}
				}
				
				// 2.1.3 Speedcam type
				JSONObject speedcam = pois.optJSONObject("speedcam");
				if(speedcam != null) {					
					if(!speedcam.isNull("type"))
						category.speedcamType = speedcam.getString("type");
				}
			}
		
			// 3. Icon priority
			category.iconPriority = obj.optInt("icon_priority");
			
			// 4. Merkierungsstatus
			category.flagged = obj.optInt("flags") == 2;
		} catch(JSONException e) { AppUtils.noOp(); }
	}
	
	public String getName() {
		return name;
	}
	
	public void saveRights(boolean readable, boolean editable)
	{
		// Fill values.
		this.editable = editable;
		this.readable = readable;
		
		// Persist values for later.
		CategoryDao dao = new CategoryDao();
		SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();

		// Nothing is committed unless bindValues completes; an exception is swallowed and the
		// transaction rolls back.
		db.beginTransactionNonExclusive();
		
		SQLiteStatement st = db.compileStatement("INSERT INTO valuestbl(row,col,val) VALUES (?, ?, ?)");
		try
		{
			dao.bindValues(st, this);
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public void setSpeedLimit(int limit)
	{
		speedLimit = Integer.toString(limit);
	}
}
