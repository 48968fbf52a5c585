/*
 * Integer range setting for a euro cost per ten minutes, built from 3, 1 and 10 with a euro unit
 * and pattern.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.typed.IntRangeSetting;

public class CostsPerTenMinutesSetting extends IntRangeSetting {
    public static final class CostsPerTenMinutesSettingHolder {
        public static final CostsPerTenMinutesSetting instance = new CostsPerTenMinutesSetting();
    }

    public static CostsPerTenMinutesSetting getInstance() {
        return CostsPerTenMinutesSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public CostsPerTenMinutesSetting() {
        super(3, 1, 10);
        configure(leftLabel, rightLabel, "\u20AC", R.string.CostsPerTenMinutesTitle, R.string.CostsPerTenMinutesDescr, "%d \u20AC");
        // Without offline access both free-range ends are 3, so the slider dialog pulls any
        // release back to 3 and shows the upgrade dialog.
        if (!AppUtils.isOfflineAccess()) maxFreeRange = minFreeRange = 3;
    }
}
