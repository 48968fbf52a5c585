/*
 * Integer range setting for a detail level, built from 15, 13 and 17 and shown as a plain number
 * with no unit or side labels. It keeps the base class's progress mapping, and one shared instance
 * comes from getInstance().
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class LevelDetailSetting extends IntRangeSetting {
    public static final class LevelDetailSettingHolder {
        public static final LevelDetailSetting instance = new LevelDetailSetting();
    }

    public static LevelDetailSetting getInstance() {
        return LevelDetailSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public LevelDetailSetting() {
        super(15, 13, 17);

        configure(leftLabel, rightLabel, "", R.string.LevelDetailTitle,
                R.string.LevelDetailDescr, "%d");
    }
}
