package poi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import app.marker.MarkerImageHolder;
import app.settings.AppSettings;

import com.here.android.mpa.common.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The marker icons IconCache keeps per category and the copies it scales from them. */
@RunWith(RobolectricTestRunner.class)
public class IconCacheTest {

    @Test
    public void scalingOrFlippingACachedIconLeavesTheCachedIconUsable() {
        MarkerImageHolder icon = new MarkerImageHolder();
        icon.image = new Image();
        icon.image.setBitmap(Bitmap.createBitmap(88, 88, Bitmap.Config.ARGB_8888));
        CacheManager.iconCache.putIcon(5, icon);

        // as the map's scale check does: two steps above the setting
        int scale = Math.min(AppSettings.iconScale + 2, 5);
        Image first = CacheManager.iconCache.resizeImage(null, CacheManager.iconCache.getIcon(5).image, scale);
        assertFalse(CacheManager.iconCache.getIcon(5).image.getBitmap().isRecycled());
        Image second = CacheManager.iconCache.resizeImage(null, CacheManager.iconCache.getIcon(5).image, scale);
        assertEquals(first.getHeight(), second.getHeight());

        // as the category list does for its rows
        CacheManager.iconCache.flipImage(null, CacheManager.iconCache.getIcon(5).image, 3);
        assertFalse(CacheManager.iconCache.getIcon(5).image.getBitmap().isRecycled());
    }
}
