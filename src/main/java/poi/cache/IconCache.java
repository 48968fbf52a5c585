/*
 * Keeps category marker icons in a lock-guarded SparseArray keyed by category id, backed by PNG
 * files in size subfolders under the app files directory. loadIcon is the main path: it finds the
 * category in CacheManager.poiCache, downloads a missing file when off the main thread, decodes
 * the largest file present, scales it to the configured icon size and caches it. resizeImage and
 * flipImage derive per-marker variants through iconSize and scaleBitmap. lock is a Java monitor
 * and so reentrant, which lets removeUnused call getIconId while holding it.
 */
package poi.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.SparseArray;

import com.here.android.mpa.common.Image;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.marker.MarkerImageHolder;
import app.poi.model.Category;
import app.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IconCache
{
	public SparseArray<MarkerImageHolder> icons = new SparseArray<>(2048);
	public final Object lock = new Object();
	public ExecutorService loaderExecutor;

	/**
	 * SAVE_TO_DISK_ONLY makes loadIcon stop once the file step is done, without decoding or
	 * touching the in-memory map.
	 */
	public enum IconLoadMode
	{
		SAVE_AND_LOAD_TO_CACHE,
		SAVE_TO_DISK_ONLY
	}

	public void putIcon(int id, MarkerImageHolder icon)
	{
		synchronized (lock)
		{
			icons.put(id, icon);
		}
	}

	/**
	 * The result of File.delete is not checked, so a missing file is ignored; the in-memory entry
	 * for the id stays.
	 */
	public void deleteIconFiles(int categoryId)
	{
		String destinations22Dir = "/22x22/";
		String destinations44Dir = "/44x44/";
		String destinations88Dir = "/88x88/";
		String destinations44WarningDir = "/warning/";

		new File(getIconDir(), destinations22Dir + categoryId + ".png").delete();
		new File(getIconDir(), destinations44Dir + categoryId + ".png").delete();
		new File(getIconDir(), destinations88Dir + categoryId + ".png").delete();
		new File(getIconDir(), destinations44WarningDir + categoryId + ".png").delete();
	}

	public MarkerImageHolder getIcon(int id)
	{
		synchronized (lock)
		{
			return icons.get(id);
		}
	}

	public Integer getIconId(int i)
	{
		synchronized (lock)
		{
			return icons.keyAt(i);
		}
	}

	public void removeIcon(int id)
	{
		synchronized (lock)
		{
			icons.remove(id);
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			icons.clear();
		}
	}

	public final File getIconDir()
	{
		File iconDir = PoibaseApp.instance.getFilesDir();
		return iconDir;
	}

	public void createDirs()
	{
		String destinations22Dir = "/22x22/";
		String destinations44Dir = "/44x44/";
		String destinations88Dir = "/88x88/";
		String destinations44WarningDir = "/warning/";

		new File(getIconDir(), destinations22Dir).mkdirs();
		new File(getIconDir(), destinations44Dir).mkdirs();
		new File(getIconDir(), destinations88Dir).mkdirs();
		new File(getIconDir(), destinations44WarningDir).mkdirs();
	}

	/**
	 * Collects, under the lock, each id whose category is cached and is not a speed camera, and
	 * removes those icons; ids with no cached category and speed-camera icons stay. Removal runs
	 * after the loop so the array is not changed while it is indexed.
	 */
	public void removeUnused()
	{
		List<Integer> unused;
		synchronized (lock)
		{
			unused = new ArrayList<>(icons.size());
			for (int i = 0; i < icons.size(); i++)
			{
				Integer key = getIconId(i);
				Category poi = CacheManager.poiCache.getPoi(key);
				if (poi == null || poi.isSpeedcams())
				{
					continue;
				}
				unused.add(key);
			}
		}

		for (int iconId : unused)
		{
			removeIcon(iconId);
		}
	}

	public boolean hasIcon(int categoryId)
	{
		synchronized (lock)
		{
			return icons.get(categoryId) != null;
		}
	}

	/**
	 * Clears memory, deletes the four folders recursively and recreates them empty, so later
	 * loadIcon calls find no files and fetch them again when off the main thread.
	 */
	public void resetDirectories()
	{
		clear();
		String destinations22Dir = "/22x22";
		String destinations44Dir = "/44x44";
		String destinations88Dir = "/88x88";
		String destinations44WarningDir = "/warning";

		AppUtils.deleteRecursively(new File(getIconDir(), destinations22Dir));
		AppUtils.deleteRecursively(new File(getIconDir(), destinations44Dir));
		AppUtils.deleteRecursively(new File(getIconDir(), destinations88Dir));
		AppUtils.deleteRecursively(new File(getIconDir(), destinations44WarningDir));

		createDirs();
	}

	/**
	 * Only rescales when the requested scale differs from the current setting. The source is
	 * left as it is, as callers pass the cached icon.
	 */
	public Image resizeImage(Category poi2, Image source, int iconScaleOffset)
	{
		// Example: with iconScale 2, offset 4 yields a new Image of iconSize(poi2, 4) pixels,
		// while offset 2 returns source itself, so the result must not be recycled.
		if (iconScaleOffset != AppSettings.iconScale)
		{
			Image result = new Image();
			int iconSize = CacheManager.iconCache.iconSize(poi2, iconScaleOffset);
			Bitmap src = source.getBitmap();
			result.setBitmap(CacheManager.iconCache.scaleBitmap(iconSize, null, null, src));
			return result;
		}
		return source;
	}

	/**
	 * Picks the largest non-null source, 88 before 44 before 22, and scales it to a square of
	 * iconSize; all three null gives null. Sources are not recycled here.
	 */
	public Bitmap scaleBitmap(int iconSize, Bitmap resized22, Bitmap resized44, Bitmap resized88)
	{
		if (resized88 != null)
		{
			return Bitmap.createScaledBitmap(resized88, iconSize, iconSize, true);
		}
		else if (resized44 != null)
		{
			return Bitmap.createScaledBitmap(resized44, iconSize, iconSize, true);
		}
		else if (resized22 != null)
		{
			return Bitmap.createScaledBitmap(resized22, iconSize, iconSize, true);
		}
		return null;
	}

	/**
	 * Mirrors the icon vertically, then scales it. The intermediate bitmap is recycled; the source,
	 * a cached icon, stays usable.
	 */
	public Image flipImage(Category poi2, Image source, int iconScaleOffset)
	{
		Image result = new Image();
		int iconSize = CacheManager.iconCache.iconSize(poi2, iconScaleOffset);
		Bitmap src = source.getBitmap();
		Matrix matrix = new Matrix();
		matrix.postScale(1f, -1f);
		Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

		result.setBitmap(CacheManager.iconCache.scaleBitmap(iconSize, null, null, flipped));
		flipped.recycle();
		return result;
	}


	/**
	 * size of the complete icon
	 */
	public int iconSize(Category poi2, int iconScaleOffset)
	{
		// Size is (bonus + base) * density, truncated. Speed cameras add 14, other premium
		// categories 7, a null category nothing; offsets 0 to 5 add 11, 18, 25, 32, 38 or 44.
		// Example: premium, offset 3, density 2.0 gives (7 + 32) * 2 = 78.
		float density = PoibaseApp.instance.getResources().getDisplayMetrics().density;

		int result = 0;

		int basicSize = 0;
		if (poi2 != null)
		{
			if (poi2.isSpeedcams())
			{
				basicSize += 14;
			}
			else if (poi2.premium)
			{
				basicSize += 7;
			}
		}
		switch (iconScaleOffset)
		{
			case 5:
				basicSize += 44;
				break;
			case 4:
				basicSize += 38;
				break;
			case 3:
				basicSize += 32;
				break;
			case 2:
				basicSize += 25;
				break;
			case 1:
				basicSize += 18;
				break;
			case 0:
				basicSize += 11;
				break;
			// An offset outside 0 to 5 returns 0 with no density applied.
			default:
				return result;
		}
		result = (int) (basicSize * density);
		return result;
	}

	@SuppressWarnings("ConstantConditions")
	public boolean loadIcon(int poiId, IconLoadMode loadMode)
	{
		if (loaderExecutor == null)
		{
			loaderExecutor = Executors.newFixedThreadPool(
					4, new ThreadFactory()
					{
						@Override
						public Thread newThread(Runnable r)
						{
							Thread t = new Thread(r);
							t.setPriority(Thread.MIN_PRIORITY);
							return t;
						}
					}
			);
		}

		final Category poi2 = CacheManager.poiCache.getPoi(poiId);
		if (poi2 == null)
		{
			return false;
		}
		// The category's downloadLock serialises loads of the same icon, so two threads cannot
		// download or decode its files at once; other categories proceed in parallel.
		synchronized (poi2.downloadLock)
		{
			MarkerImageHolder icon = new MarkerImageHolder();

			String destinations22Dir = "/22x22/";
			String destinations44Dir = "/44x44/";
			String destinations88Dir = "/88x88/";

			boolean file22Exists = new File(getIconDir(), destinations22Dir + poiId + ".png").exists();
			boolean file44Exists = new File(getIconDir(), destinations44Dir + poiId + ".png").exists();
			boolean file88Exists = new File(getIconDir(), destinations88Dir + poiId + ".png").exists();

			poi2.downloadIcon();

			boolean iconDownloadFailed = false;

			// Three cases: some size already exists, nothing exists on a worker thread (download),
			// or nothing exists on the main thread (no network, straight to decoding).
			if (file22Exists || file44Exists || file88Exists)
			{
				String log = "loadIconFromServer: file-exists: " + poi2.poiId;
			}
			else if (Looper.getMainLooper().getThread() != Thread.currentThread())
			{
				String log = "loadIconFromServer: NOW load from server: " + poi2.poiId;
				// a new install has no size folders yet
				createDirs();

				// Only the first non-null URL is tried, thumbnailUrl into 88x88, else altIconUrl
				// into 44x44, else iconUrl into 22x22; if that download fails the others are not
				// tried and the flags stay false.
				String thumbnailUrl = poi2.thumbnailUrl;
				if (thumbnailUrl != null)
				{
					if (AppUtils.downloadToFilesDir(thumbnailUrl, destinations88Dir + poiId + ".png"))
					{
						file88Exists = true;
					}
				}
				else
				{
					String altIconUrl = poi2.altIconUrl;
					if (altIconUrl != null)
					{
						if (AppUtils.downloadToFilesDir(altIconUrl, destinations44Dir + poiId + ".png"))
						{
							file44Exists = true;
						}
					}
					else
					{
						String iconUrl = poi2.iconUrl;
						if (iconUrl != null)
						{
							if (AppUtils.downloadToFilesDir(iconUrl, destinations22Dir + poiId + ".png"))
							{
								file22Exists = true;
							}
						}
					}
				}
			}

			if (loadMode == IconLoadMode.SAVE_AND_LOAD_TO_CACHE)
			{
				String log = "loadIconFromServer: NOW load to cache: " + poi2.poiId;

				Bitmap resized22 = null;
				Bitmap resized44 = null;
				Bitmap resized88 = null;
				// Only the largest existing file is decoded; decodeFile returns null for an
				// unreadable file, which leads to the blank fallback below.
				if (file88Exists)
				{
					resized88 = BitmapFactory.decodeFile(getIconDir() + destinations88Dir + poiId + ".png");
				}
				else if (file44Exists)
				{
					resized44 = BitmapFactory.decodeFile(getIconDir() + destinations44Dir + poiId + ".png");
				}
				else if (file22Exists)
				{
					resized22 = BitmapFactory.decodeFile(getIconDir() + destinations22Dir + poiId + ".png");
				}

				// no icon file could be decoded: fall back to an empty bitmap
				if (resized22 == null && resized44 == null && resized88 == null)
				{
					// The blank bitmap is transparent and sized for offset 0, so after this branch
					// iconDownloadFailed is false and a cache entry is written whenever the
					// category was found.
					int size = iconSize(poi2, 0);
					Bitmap bm22 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					resized22 = bm22;
				}
				iconDownloadFailed = resized22 == null && resized44 == null && resized88 == null;
				if (!iconDownloadFailed)
				{
					PoibaseApp.instance.awaitMapInit(2500);

					int scaledSize = iconSize(poi2, AppSettings.iconScale);

					Image img = new Image();
					img.setBitmap(scaleBitmap(scaledSize, resized22, resized44, resized88));
					icon.image = img;

					if (resized22 != null)
					{
						resized22.recycle();
					}
					if (resized44 != null)
					{
						resized44.recycle();
					}
					if (resized88 != null)
					{
						resized88.recycle();
					}
				}
				if (iconDownloadFailed == false)
				{
					CacheManager.iconCache.removeIcon(poiId);
					CacheManager.iconCache.putIcon(poiId, icon);
				}
			}
			// In SAVE_TO_DISK_ONLY mode iconDownloadFailed is never set, so the result is true
			// even when no file was written.
			return !iconDownloadFailed;
		}
	}
}
