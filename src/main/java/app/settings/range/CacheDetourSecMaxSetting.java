/*
 * Read-only mirror of DetourSecMaxSetting with its own summary text. load reads the value stored
 * under the parent class's name, and save writes nothing, so changes made through this instance
 * are not persisted.
 */
package app.settings.range;

import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class CacheDetourSecMaxSetting extends DetourSecMaxSetting {
    public static final class CacheDetourSecMaxSettingHolder {
        public static final CacheDetourSecMaxSetting instance = new CacheDetourSecMaxSetting();
    }

    public static CacheDetourSecMaxSetting getInstance() {
        return CacheDetourSecMaxSettingHolder.instance;
    }

    /**
     * Falls back to defaultValue when nothing is stored under the parent's key yet.
     */
    @Override
    public void load() {
        // load the value from the settings class, not this one
        value = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).
                getInt(CacheDetourSecMaxSetting.class.getSuperclass().getName(), defaultValue);
    }

    @Override
    public void save() {
        // nothing to do here
    }

    public CacheDetourSecMaxSetting() {
        this.summaryResId = R.string.CacheDetourSecMaxDescr;
    }
}
