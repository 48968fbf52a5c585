/*
 * Decimal setting for a tolerated cost difference factor, shown as for example 2.0x. It is built
 * from 2.0, 1.0 and 5.0 and moved in 0.1 steps, so those values map to progress 20, 10 and 50.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.DoubleSetting;

public class ToleratedDiffToCostSetting extends DoubleSetting {
    public static final class ToleratedDiffToCostSettingHolder {
        public static final ToleratedDiffToCostSetting instance = new ToleratedDiffToCostSetting();
    }

    public static ToleratedDiffToCostSetting getInstance() {
        return ToleratedDiffToCostSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public ToleratedDiffToCostSetting() {
        super(2.0, 1.0, 5.0);
        configure(leftLabel, rightLabel, "", R.string.ToleratedDiffToCostTitle,
                R.string.ToleratedDiffToCostDescr, "%.1fx");
    }

    @Override
    public int toProgress(Double value) {
        return (int) Math.round(value * 10);
    }

    @Override
    public Double boxValue(int progress) {
        // Step 23 gives 2.3, and the cast to double before dividing avoids integer division, which
        // would give 2.
        return (double) progress / 10;
    }
}
