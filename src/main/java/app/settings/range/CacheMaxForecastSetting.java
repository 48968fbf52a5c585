/*
 * Read-only mirror of MaxForecastMetersSetting with its own title and summary. It reads the value
 * stored under the parent's class name and never writes, so saving from this instance has no
 * effect.
 */
package app.settings.range;

import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class CacheMaxForecastSetting extends MaxForecastMetersSetting {
    public static final class CacheMaxForecastSettingHolder {
        public static final CacheMaxForecastSetting instance = new CacheMaxForecastSetting();
    }

    public static CacheMaxForecastSetting getInstance() {
        return CacheMaxForecastSettingHolder.instance;
    }

    /**
     * Uses defaultValue when the parent's key has no stored value yet.
     */
    @Override
    public void load() {
        // load the value from the settings class, not this one
        value = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).
                getInt(CacheMaxForecastSetting.class.getSuperclass().getName(), defaultValue);
    }

    @Override
    public void save() {
        // nothing to do here
    }

    public CacheMaxForecastSetting() {
        super();
        this.summaryResId = R.string.CacheMaxForecastMetersDescr;
        this.setTitleResId(R.string.CacheMaxForecastMetersTitle);
    }
}
