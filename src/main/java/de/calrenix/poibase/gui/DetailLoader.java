/*
 * Requests the full record of the POI shown in a PoiInfoFragment and hands it to a
 * PoiResultListener, which later posts a DetailUpdater that fills the views kept here. For a
 * non-editable speed-camera category, it may first fetch that category with all attributes into
 * the POI cache. The toggle and the POI setting together decide which query method runs.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.destinations.AppUtils;
import app.poi.model.PoiQuery;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiServerClient;
import app.settings.online.OnlineOfflineSettings;

import java.util.ArrayList;
import java.util.List;

public class DetailLoader implements Runnable {
    public final PoiInfoFragment fragment;
    public final Poi poi;
    public final Activity activity;
    public final TextView titleView;
    public final LinearLayout container;
    public final ToggleButton toggle;
    public final Button actionButton;

    public DetailLoader(PoiInfoFragment poiInfoFragment, Poi poi, Activity activity, TextView textView, LinearLayout linearLayout, ToggleButton toggleButton, Button button) {
        this.fragment = poiInfoFragment;
        this.poi = poi;
        this.activity = activity;
        this.titleView = textView;
        this.container = linearLayout;
        this.toggle = toggleButton;
        this.actionButton = button;
    }

    @Override
    public void run() {
        boolean poisEnabled = OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled();
        // Every condition must hold: the category is prefetched only while the POI setting is off,
        // for a primary category that exists, is not editable and is a speed-camera one, and only
        // with an active license.
        if (!poisEnabled && poi.getPrimaryCategory() != null && !poi.getPrimaryCategory().editable && poi.getPrimaryCategory().isSpeedcams() && PoibaseApp.instance.getServerClient().hasActiveLicense()) {
            PoiQuery categoryQuery = new PoiQuery();
            List<Integer> categoryIds = new ArrayList<>(1);
            categoryIds.add(Integer.valueOf(poi.getPrimaryCategory().poiId));
            categoryQuery.catId = AppUtils.formatNumberRanges(categoryIds);
            categoryQuery.attributes = "all";
            PoibaseApp.instance.getServerClient().cacheCategories(categoryQuery, new PoiServerClient.CategoryResultListener() {
                @Override
                public boolean onCategory(Category category, Object tag) {
                    // Each category delivered is stored in CacheManager.poiCache, and both
                    // callbacks return true whatever they receive.
                    CacheManager.poiCache.putPoi(category);
                    return true;
                }

                @Override
                public boolean onCategoryPageInfo(int current, int count, int total, String info, Object tag) {
                    return true;
                }
            }, null);
        }
        PoiQuery poiRequest = new PoiQuery();
        poiRequest.attributes = "all";
        // The id comes from fragment.poi rather than the poi field, and PoiResultListener drops
        // any result whose id no longer matches the fragment's POI.
        poiRequest.poiId = Integer.toString(fragment.poi.poiId);
        PoiServerClient poiServer = PoibaseApp.instance.getServerClient();
        PoiResultListener poiResultListener = new PoiResultListener(this);
        // queryPois is used only when the POI setting is on and the toggle is checked; every other
        // combination goes to queryPoisFromServer.
        if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() && toggle.isChecked()) {
            poiServer.queryPois(poiRequest, poiResultListener, null);
        } else {
            poiServer.queryPoisFromServer(poiRequest, poiResultListener, null);
        }
    }
}
