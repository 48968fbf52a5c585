/*
 * Keeps the online POI switch in step with the chosen sort value once a single-choice setting is
 * confirmed. The constructor only stores its four collaborators. onConfirm reads them together
 * with the global setting holders: it clears category filters on the controller, flips the
 * online/offline setting only when it disagrees with the sort value and access rights, and pushes
 * that state into the POI updater's map state. It then restyles the button and switches the map.
 */
package app.gui.cockpit;

import android.widget.Button;

import app.destinations.AppUtils;
import poi.filter.CategoryFilter;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.SpritSortSetting;
import app.settings.ui.SingleChoiceSetting;

import de.calrenix.poibase.app.PoibaseApp;

/**
 * Confirm callback of a SingleChoiceSetting.
 * <p>
 * Resets the filter selections, switches the online POI state depending on the
 * sprit sort value, updates the petrol button style and reloads the POI cache.
 */
public class BillingCallbackImpl implements SingleChoiceSetting.ConfirmCallback {
    public final BaseActivity screen;
    public final MapController owner;
    public final Button button;
    /**
     * Passed through unchanged to both updatePetrolButtonStyle and handlePetrolButton.
     */
    public final boolean keepOpen;

    public BillingCallbackImpl(BaseActivity screen, MapController owner, Button button, boolean keepOpen) {
        this.screen = screen;
        this.owner = owner;
        this.button = button;
        this.keepOpen = keepOpen;
    }

    @Override
    public void onConfirm() {
        owner.applyFilterSelections((CategoryFilter) null);
        // There are three outcomes. With camping-or-pro access, sort value 0 and POIs off, POIs
        // are turned on. Without that access-and-0 combination and with POIs on, they are turned
        // off. Otherwise nothing changes. Example: sort value 2 with POIs on fails both outer
        // tests, so the else branch disables them.
        if ((AppUtils.isCampingOrProAllowed() && SpritSortSetting.SpritSortSettingHolder.instance.getValue() == 0) || !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
            if (AppUtils.isCampingOrProAllowed() && SpritSortSetting.SpritSortSettingHolder.instance.getValue() == 0 && !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled(true, true);
                // The value is re-read from the setting rather than passed as true, so the map
                // state gets what the setter stored.
                MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, true);
            }
        } else {
            OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled(false, true);
            MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, true);
        }
        screen.updatePetrolButtonStyle(button, keepOpen);
        // The switch runs after the setting change, so it sees the online state chosen above.
        PoibaseApp.instance.getPoiUpdater().switchMap(PoibaseApp.instance.getPoiUpdater().getMapState());
        // Sort values 0 and 4 skip this second call; every other value calls handlePetrolButton.
        if (SpritSortSetting.SpritSortSettingHolder.instance.getValue() != 0 && SpritSortSetting.SpritSortSettingHolder.instance.getValue() != 4)
            screen.handlePetrolButton(button, owner, keepOpen);
    }
}
