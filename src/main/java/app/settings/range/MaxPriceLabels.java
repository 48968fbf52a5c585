/*
 * Labels for MaxPriceCalcSetting under keys 0, 1 and 2, read once at construction from the
 * MaxPriceMaxOnRoute, MaxPriceMeanOnRoute and MaxPriceMedianOnRoute strings.
 */
package app.settings.range;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class MaxPriceLabels extends SparseArray<String> {
    public MaxPriceLabels(MaxPriceCalcSetting setting) {
        super();
        append(0, PoibaseApp.instance.getString(R.string.MaxPriceMaxOnRoute));
        append(1, PoibaseApp.instance.getString(R.string.MaxPriceMeanOnRoute));
        append(2, PoibaseApp.instance.getString(R.string.MaxPriceMedianOnRoute));
    }
}
