/*
 * Decimal setting for a distance penalty factor, shown as for example 1.3x and moved in slider
 * steps of 0.1.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.DoubleSetting;

public class FactorDistancePenaltySetting extends DoubleSetting {
    public static final class FactorDistancePenaltySettingHolder {
        public static final FactorDistancePenaltySetting instance = new FactorDistancePenaltySetting();
    }

    public static FactorDistancePenaltySetting getInstance() {
        return FactorDistancePenaltySettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public FactorDistancePenaltySetting() {
        super(1.2999999523162842, 1.0, 2.0);
        configure(leftLabel, rightLabel, "", R.string.FactorDistancePenaltyTitle,
                R.string.FactorDistancePenaltyDescr, "%.1fx");
    }

    @Override
    public int toProgress(Double value) {
        // Rounding, not truncating, is needed here. The default 1.2999999523162842 times 10 gives
        // 12.999…, which rounds to step 13 and back to 1.3, while a cast would give 12.
        return (int) Math.round(value * 10);
    }

    @Override
    public Double boxValue(int progress) {
        return (double) progress / 10;
    }
}
