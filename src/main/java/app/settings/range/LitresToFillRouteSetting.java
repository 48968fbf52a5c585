/*
 * Integer range setting for litres to fill along a route, built from 60, 10 and 100 with an L unit
 * and a %d L pattern. CacheLitresSetting reads the value stored under this class's name.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class LitresToFillRouteSetting extends IntRangeSetting {
    public static final class LitresToFillRouteSettingHolder {
        public static final LitresToFillRouteSetting instance = new LitresToFillRouteSetting();
    }

    public static LitresToFillRouteSetting getInstance() {
        return LitresToFillRouteSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public LitresToFillRouteSetting() {
        super(60, 10, 100);
        configure(leftLabel, rightLabel, "L", R.string.LitresToFillRouteTitle, R.string.LitresToFillRouteDescr, "%d L");
    }
}
