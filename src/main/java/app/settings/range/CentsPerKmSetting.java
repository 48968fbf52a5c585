/*
 * Integer range setting for a cost per kilometre in cents, built from 50, 25 and 75, with null
 * side labels, a ct unit and a %d ct pattern. One shared instance comes from getInstance().
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class CentsPerKmSetting extends IntRangeSetting {
    public static final class CentsPerKmSettingHolder {
        public static final CentsPerKmSetting instance = new CentsPerKmSetting();
    }

    public static CentsPerKmSetting getInstance() {
        return CentsPerKmSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public CentsPerKmSetting() {
        super(50, 25, 75);
        configure(leftLabel, rightLabel, "ct", R.string.CentsPerKmTitle, R.string.CentsPerKmDescr, "%d ct");
    }
}
