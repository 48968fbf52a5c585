/*
 * Integer range setting for a radius around highway exits in metres, built from 150, 80 and 400
 * with an m unit, a %dm pattern and no side labels. One shared instance comes from getInstance().
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class RadiusHighwayExitsSetting extends IntRangeSetting {
    public static final class RadiusHighwayExitsSettingHolder {
        public static final RadiusHighwayExitsSetting instance = new RadiusHighwayExitsSetting();
    }

    public static RadiusHighwayExitsSetting getInstance() {
        return RadiusHighwayExitsSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public RadiusHighwayExitsSetting() {
        super(150, 80, 400);
        configure(leftLabel, rightLabel, "m", R.string.RadiusHighwayExitsTitle,
                R.string.RadiusHighwayExitsDescr, "%dm");
    }
}
