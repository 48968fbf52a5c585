/*
 * Integer range setting for a forecast distance stored in metres, moved in 10 km slider steps and
 * shown in kilometres.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class MaxForecastMetersSetting extends IntRangeSetting {
    public static final class MaxForecastMetersSettingHolder {
        public static final MaxForecastMetersSetting instance = new MaxForecastMetersSetting();
    }

    public static MaxForecastMetersSetting getInstance() {
        return MaxForecastMetersSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public MaxForecastMetersSetting() {
        super(300000, 10000, 300000);
        configure(leftLabel, rightLabel, "m", R.string.MaxForeCastMetersTitle, R.string.MaxForeCastMetersDescr,
                "%d km");
    }


    @Override
    public int toProgress(Integer value) {
        // 300000 m becomes step 30 and 10000 m becomes step 1, and normalize turns 300000 into 300
        // for the %d km text.
        return value/10000;
    }

    // meters to kilometers for display
    @Override
    public Integer normalize(Integer value) {
        return value / 1000;
    }

    // from progress
    @Override
    public Integer boxValue(int progress) {
        // Step 7 becomes 70000 m, so values set from the slider are whole multiples of 10 km.
        return progress * 10000;
    }
}
