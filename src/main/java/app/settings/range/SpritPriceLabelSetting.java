/*
 * Single-choice setting for when a price label is shown, with default 0 and its three choices held
 * in one shared static table.
 */
package app.settings.range;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.ui.SingleChoiceSetting;

public class SpritPriceLabelSetting extends SingleChoiceSetting {
    /**
     * Built when the class initializes, so PoibaseApp.instance must already be set. The strings
     * keep the language that was active at that moment.
     */
    public static final SparseArray<String> labels = new SparseArray<String>()
    {{
        append(0, PoibaseApp.instance.getString(R.string.PriceLabelIconIfToSmall));
        append(1, PoibaseApp.instance.getString(R.string.PriceLabelIconShowAlways));
        append(2, PoibaseApp.instance.getString(R.string.PriceLabelIconShowNever));
    }};

    public static final class SpritPriceLabelSettingHolder {
        /**
         * Created on the first getInstance() call, because the holder class defers creation until
         * then and the JVM runs class initialization once.
         */
        public static final SpritPriceLabelSetting instance = new SpritPriceLabelSetting(
                R.string.setting_sprit_prices_big_label,
                R.string.setting_sprit_prices_big_label_descr
        );
    }

    public static SpritPriceLabelSetting getInstance() {
        return SpritPriceLabelSettingHolder.instance;
    }

    public SpritPriceLabelSetting(int titleResId, int descrResId) {
        super(0, labels, titleResId, descrResId);
    }
}
