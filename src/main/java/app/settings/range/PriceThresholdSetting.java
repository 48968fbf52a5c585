/*
 * Decimal setting for a price threshold in euro, built from 4.0, 0.5 and 6.0 and moved in 0.1
 * steps, so those values map to progress 40, 5 and 60.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.DoubleSetting;

public class PriceThresholdSetting extends DoubleSetting {
    public static final class PriceThresholdSettingHolder {
        public static final PriceThresholdSetting instance = new PriceThresholdSetting();
    }

    public static PriceThresholdSetting getInstance() {
        return PriceThresholdSetting.PriceThresholdSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public PriceThresholdSetting() {
        super(4.0, 0.5, 6.0);
        configure(leftLabel, rightLabel, "€", R.string.PriceThresholdNewSelectionTitle,
                R.string.PriceThresholdNewSelectionDescr, "%.1f€");
    }

    @Override
    public int toProgress(Double value) {
        // Rounding absorbs binary error in the product, so a value that multiplies out to 39.9999
        // still lands on step 40.
        return (int) Math.round(value * 10);
    }

    @Override
    public Double boxValue(int progress) {
        return (double) progress / 10;
    }
}
