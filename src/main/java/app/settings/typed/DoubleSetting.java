/*
 * Double slider setting kept as a float in the default SharedPreferences under the class-name key.
 * Values round-trip through float precision, so 0.1 reloads as about 0.10000000149.
 */
package app.settings.typed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

public class DoubleSetting  extends DialogSetting<Double> {
    public DoubleSetting(Double defaultValue, Double defaultMin, Double defaultMax) {
        super(defaultValue, defaultMin, defaultMax);
    }

    @Override
    public void load() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PoibaseApp.instance);
        value = Double.valueOf(prefs.getFloat(getKey(), defaultValue.floatValue()));
    }

    /**
     * This compares value against another, so the sign is the same as
     * value.compareTo(another).
     */
    @Override
    public int compareTo(Double another) {
        return value.compareTo(another);
    }

    @Override
    public int toInt(Double val) {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return val.intValue();
    }

    @Override
    public Double boxValue(int val) {
        return (double) val;
    }

    @Override
    public void save() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PoibaseApp.instance);
                    prefs.edit().putFloat(getKey(), value.floatValue()).apply();
    }


}
