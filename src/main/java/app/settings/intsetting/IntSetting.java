/*
 * Integer setting kept in the app's default SharedPreferences under the class-name key from
 * getKey. load reads it back with defaultValue as the fallback, save writes it with apply, and
 * getValidValue swaps in defaultValue when the current value is listed in allowedValues.
 */
package app.settings.intsetting;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import de.calrenix.poibase.app.PoibaseApp;

import app.util.DebugLog;

public class IntSetting extends ResourceSetting<Integer> {
    public IntSetting(Integer defaultValue, SparseArray<String> entries, int titleResId, int summaryResId) {
        super(defaultValue, entries, titleResId, summaryResId);
    }

    @Override
    public void load() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PoibaseApp.instance);
        value = prefs.getInt(getKey(), defaultValue);
    }

    public Integer getValidValue() {
        // The choice dialogs show listed values locked. Example: with 3 added and value 3, this
        // returns defaultValue and also stores it in value.
        if (containsValue(value)) {
            value = defaultValue;
        }
        return value;
    }

    public void save() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PoibaseApp.instance);
        // the built text is not used any further
        DebugLog.log("saved to: ").append(getKey()).append(" val: ").append(value).toString();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later load already sees the new value.
        prefs.edit().putInt(getKey(), value).apply();
    }


}
