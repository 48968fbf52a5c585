/*
 * Multi-choice setting whose value is a bit set, with 0x01 for the offline map and 0x02 for
 * offline POIs. The constructor picks the default, the labels and the offered options from the
 * AppUtils license checks. The accessors pass bit 0x01 or 0x02 with getValidValue() to
 * GeoUtils.hasFlag or setFlag, and can save right away. One shared instance is reached through
 * getInstance().
 */
package app.settings.online;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.settings.ui.MultiChoiceSetting;

import java.util.ArrayList;

public class OnlineOfflineSettings extends MultiChoiceSetting {
    public static final class OnlineOfflineSettingsHolder {
        public static final OnlineOfflineSettings instance = new OnlineOfflineSettings();
    }

    public static OnlineOfflineSettings getInstance() {
        return OnlineOfflineSettingsHolder.instance;
    }

    public OnlineOfflineSettings() {
        // The default is 0x02 when isCampingOrProAllowed() holds, and no bit otherwise. Both
        // labels are offered only when neither isVersionCodeEight() nor isCampingOrProAllowed()
        // holds.
        super(
                AppUtils.isCampingOrProAllowed() ? 0x02 : 0x0,
                (((!AppUtils.isVersionCodeEight()) && (!AppUtils.isCampingOrProAllowed()))
                        ? new OfflinePoisLabels()
                        : new OfflineMapLabels()),
                R.string.OnlineOfflineTitle,
                R.string.OnlineOfflineDescr
        );

        if (!AppUtils.isOfflineAccess()) {
            // options already holds 0x01 here, because field initializers run before the
            // constructor body. 0x02 is added only without camping/pro access and with no toggle
            // on.
            if ((!AppUtils.isCampingOrProAllowed()) && !PoibaseApp.instance.isAnyToggleOn()) options.add(0x02);

            for (Integer value : options) addValue(value);
        }
    }

    public ArrayList<Integer> options = new ArrayList<Integer>(2) {
        {
            add(0x01);
        }
    };

    public void setMapEnabled(boolean enabled, boolean withSave) {
        this.value = GeoUtils.setFlag(getValidValue(), 0x01, enabled);
        if (withSave) save();
    }

    public void setPoisEnabled(boolean enabled, boolean withSave) {
        this.value = GeoUtils.setFlag(getValidValue(), 0x02, enabled);
        if (withSave) save();
    }

    public boolean isMapEnabled() {
        return GeoUtils.hasFlag(getValidValue(), 0x01);
    }

    public boolean isPoisEnabled() {
        // Camping/pro access forces POIs on and version code eight forces them off, whatever bit
        // 0x02 holds.
        if (AppUtils.isCampingOrProAllowed()) return true;
        if (AppUtils.isVersionCodeEight()) return false;
        return GeoUtils.hasFlag(getValidValue(), 0x02);
    }
}
