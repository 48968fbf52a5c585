/*
 * Integer slider setting that also persists a "don't show" flag and its text in the default
 * SharedPreferences. The value uses the class-name key, and the flag and text use that key with
 * the suffixes _dontshow and _dontshowtext. load sets dontShowEnabled when the flag key exists.
 * save uses that field to know whether stored flag keys must be removed once the flag is no longer
 * true.
 */
package app.settings.typed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

import app.util.DebugLog;

public class IntRangeSetting extends DialogSetting<Integer> {

    public boolean dontShowEnabled;

    public IntRangeSetting(Integer defaultValue, Integer defaultMin, Integer defaultMax) {
        super(defaultValue, defaultMin, defaultMax);


    }

    public int unboxInt(Integer val) {
        return val;
    }

    @Override
    public int toInt(Integer val) {
        return unboxInt(val);
    }

    @Override
    public Integer boxValue(int val){
        return val;
    }

    @Override
    public int compareTo(Integer another) {
        return value.compareTo(another);
    }

    @Override
    public void save() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        // the built text is not used any further
        DebugLog.log("saved to: ").append(getKey()).append(" val: ").append(value).toString();
        prefs.edit().putInt(getKey(), value).apply();

        // Both keys are written only when the flag is true; false and null fall through.
        if(getDontShowFlag(false) != null && getDontShowFlag(false))
        {
            prefs.edit().putBoolean(getKey()+"_dontshow", getDontShowFlag(false)).apply();
            prefs.edit().putString(getKey()+"_dontshowtext", dontShowText).apply();
        }
        else if(dontShowEnabled)
        {
            // Reached when the flag is false or null but keys were loaded earlier. Removing them
            // and clearing dontShowEnabled makes later saves skip this branch.
            prefs.edit().remove(getKey() + "_dontshow").apply();
            prefs.edit().remove(getKey()+"_dontshowtext").apply();
            dontShowEnabled = false;
        }

    }

    @Override
    public void load() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PoibaseApp.instance);
        value = prefs.getInt(getClass().getName(), defaultValue);
        // The flag key's presence, not its value, decides whether flag and text are read. Without
        // the key the flag resets to null and the text to empty.
        if(prefs.contains(getKey()+"_dontshow")) {
            dontShowEnabled = true;
            dontShowValue = prefs.getBoolean(getClass().getName() + "_dontshow", false);
            dontShowText = prefs.getString(getClass().getName() + "_dontshowtext","");
        }
        else {
            dontShowEnabled = false;
            dontShowText ="";
            dontShowValue = null;
        }

    }

}
