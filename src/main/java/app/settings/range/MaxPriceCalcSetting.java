/*
 * Single-choice setting for how a route price is computed, with default 0 and its labels taken
 * from MaxPriceLabels.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.ui.SingleChoiceSetting;

import java.util.ArrayList;

public class MaxPriceCalcSetting extends SingleChoiceSetting {
    public static final class MaxPriceCalcSettingHolder {
        public static final MaxPriceCalcSetting instance = new MaxPriceCalcSetting();
    }

    public static MaxPriceCalcSetting getInstance() {
        return MaxPriceCalcSettingHolder.instance;
    }

    public ArrayList<Integer> options = new ArrayList<Integer>(2) {
        {
            add(0x01);
            add(0x02);
        }
    };

    public MaxPriceCalcSetting() {
        super(0, null, R.string.MaxPriceCalcTitle, R.string.MaxPriceCalcDesc);
        entries = new MaxPriceLabels(this);

        // options is already filled here because field initializers run before the constructor
        // body. Values 1 and 2 are added only without offline access.
        if (!AppUtils.isOfflineAccess()) for (Integer value : options) addValue(value);
    }
}
