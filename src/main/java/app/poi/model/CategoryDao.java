/*
 * Stores category records and keeps the cached categories in step with the server. bindValues
 * writes one Category as numbered values keyed by its poiId. syncCategories asks the server for
 * categories changed since the stored timestamp, refreshes only those already in the poi cache,
 * fetches icons again when they changed, and then saves the server's timestamp. deleteRow removes
 * stored values by row number inside a transaction.
 */
package app.poi.model;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;
import poi.cache.IconCache;

import java.util.concurrent.atomic.AtomicInteger;

public class CategoryDao extends ValueStore {

    /**
     * Slots 1 to 10 each hold one value as a string under the same poiId. Slots 7 and 8 are
     * written only when a picture or icon URL exists; otherwise no value is inserted for that
     * slot.
     */
    public void bindValues(SQLiteStatement statement, Category entity) {
        insertValue(statement, entity.poiId, 1, entity.name);
        insertValue(statement, entity.poiId, 2,  Integer.toString(entity.getSpeedLimit()));
        insertValue(statement, entity.poiId, 3, entity.speech);
        insertValue(statement, entity.poiId, 4, entity.type);
        insertValue(statement, entity.poiId, 5, entity.speedcamType);

        // category flags packed into one bit field
        int catFlags = 0;
        // Each flag uses its own power-of-two mask, 1 through 64, so the seven booleans sit in
        // separate bits of one int. Slot 6 stores that int as decimal text.
        catFlags = GeoUtils.setFlag (catFlags, 1, entity.premium);
        catFlags = GeoUtils.setFlag (catFlags, 2, entity.arePrivate);
        catFlags = GeoUtils.setFlag (catFlags, 4, entity.editable);
        catFlags = GeoUtils.setFlag (catFlags, 8, entity.readable);
        catFlags = GeoUtils.setFlag (catFlags, 16, entity.warningActivated);
        catFlags = GeoUtils.setFlag (catFlags, 32, entity.areMerged);
        catFlags = GeoUtils.setFlag (catFlags, 64, entity.flagged);

        insertValue(statement, entity.poiId, 6, Integer.toString(catFlags));

        if (entity.warningPicture !=null)
             insertValue(statement, entity.poiId, 7, entity.warningPicture);

        // The first non-empty URL wins, in the order thumbnail, alternate icon, icon. For example,
        // an empty thumbnailUrl with a set altIconUrl stores the alternate URL.
        String iconUrl = null;
        if (entity.thumbnailUrl != null && entity.thumbnailUrl.length () > 0)
            iconUrl = entity.thumbnailUrl;
        else if (entity.altIconUrl != null && entity.altIconUrl.length() > 0)
            iconUrl = entity.altIconUrl;
        else if (entity.iconUrl != null && entity.iconUrl.length() > 0)
            iconUrl = entity.iconUrl;

        if (iconUrl != null)
            insertValue(statement, entity.poiId, 8, iconUrl);
        else
            new StringBuilder("************ ACHTUNG KEINE ICON-URL: ").append(entity.name).toString();

        insertValue(statement, entity.poiId, 9, Integer.toString(entity.iconPriority));

        insertValue(statement, entity.poiId, 10, entity.speedUnit);
    }

    /**
     * Returns at once while categoriesTimestamp is 0, so it only runs after a timestamp has been
     * stored. The code after cacheCategories reads what the listener collected, so it relies on
     * the callbacks having run by the time that call returns.
     */
    public void syncCategories (final Activity activity)
    {
        if (AppSettings.categoriesTimestamp.longValue() == 0)
            return;

        if (activity != null && activity instanceof  BaseActivity)
            ((BaseActivity)activity).showProgressDialog(true, PoibaseApp.instance.getString(R.string.download_categories));

        PoiQuery query = new PoiQuery();

        // Limits the query to the ids already in the poi cache, written as number ranges. When the
        // cache is empty, catId is left unset.
        final String catIds = AppUtils.formatNumberRanges(CacheManager.poiCache.getPoiIds());

        if (! catIds.isEmpty())
            query.catId = catIds;

        // Math.max keeps the since value from going below 31536000.
        query.since = AppUtils.formatIsoDate (Math.max (AppSettings.categoriesTimestamp, 31536000L));
        query.attributes = "all";
        query.limit = "0";
        // The anonymous listener cannot assign captured locals, so a StringBuilder and
        // AtomicIntegers act as mutable holders for the page, the counter and the timestamp.
        final StringBuilder timestamp = new StringBuilder ("");

        final AtomicInteger serverPage = new AtomicInteger(0);
        final AtomicInteger serverCounter = new AtomicInteger(0);

        try {
            PoibaseApp.instance.getServerClient().cacheCategories(query, new PoiServerClient.CategoryResultListener() {

                @Override
                public boolean onCategory(Category category, Object tag) {

                // Categories not in the cache are skipped. The sync therefore only refreshes
                // existing entries and never adds new ones.
                if (!CacheManager.poiCache.containsPoi(category.poiId)){
                    return true;
                }

                new StringBuilder("update Category: ").append(category.name).toString();

                if (activity != null && activity instanceof BaseActivity)
                    ((BaseActivity)activity).updateProgress( serverPage.get(), serverCounter.addAndGet(1),
                            PoibaseApp.instance.getString(R.string.category) + ": " + category.name);

                CacheManager.poiCache.refreshPoi(category);

                // icons changed since the last sync are fetched again
                if ( (category.iconModified != null && category.iconModified.length() > 0 &&
                        AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(category.iconModified), Long.MAX_VALUE) > AppSettings.categoriesTimestamp)
                        || (category.altIconModified != null && category.altIconModified.length() > 0 &&
                        AppUtils.getTimeOrDefault (AppUtils.parseIsoDate(category.altIconModified), Long.MAX_VALUE) > AppSettings.categoriesTimestamp)

                        || (category.bannerText != null && category.bannerText.length() > 0 &&
                        AppUtils.getTimeOrDefault (AppUtils.parseIsoDate(category.bannerText), Long.MAX_VALUE) > AppSettings.categoriesTimestamp)
                ) {
                        new StringBuilder("redownload Icon: ").append(category.name).toString();
                        // The old files are deleted before loading, so the fresh icon replaces
                        // them on disk.
                        CacheManager.iconCache.deleteIconFiles(category.poiId);
                        CacheManager.iconCache.loadIcon(category.poiId, IconCache.IconLoadMode.SAVE_TO_DISK_ONLY);
                }

                return true;
                }


                @Override
                public boolean onCategoryPageInfo(int page, int pageCount, int total, String timestampStr, Object tag) {
                    timestamp.append(timestampStr);
                    serverPage.set(page);
                    return true;
                }

            }, null);

            if (activity != null && activity instanceof BaseActivity) {
                ((BaseActivity) activity).toggleProgressDialog(false);
            }

            // The stored timestamp changes only when the server sent one. If it cannot be parsed,
            // the current time is used, and the value is then saved.
            if (timestamp.length() > 0) {
                AppSettings.categoriesTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(timestamp.toString()), System.currentTimeMillis());
                AppSettings.saveCategoriesTimestamp(PoibaseApp.instance);
            }

        }catch (SQLiteException e) {}
    }


    /**
     * Deletes every valuestbl entry whose row equals the given number. setTransactionSuccessful is
     * reached only if execSQL succeeds, so on failure endTransaction rolls back and the exception
     * is swallowed.
     */
    public static void deleteRow (int row) {
        SQLiteDatabase database = PoibaseApp.instance.getPoiDatabase();
        database.beginTransactionNonExclusive();
        try {
            database.execSQL("DELETE FROM valuestbl WHERE row=" + row);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppUtils.noOp ();
        }   finally {
            database.endTransaction();
        }

    }
}
