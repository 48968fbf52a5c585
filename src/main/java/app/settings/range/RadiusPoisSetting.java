/*
 * Read-only mirror of PoiSearchRadius with its own summary. load reads the value stored under the
 * parent's class name and falls back to defaultValue, and save writes nothing, so changes made
 * here are never persisted.
 */
package app.settings.range;

import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class RadiusPoisSetting extends PoiSearchRadius {
    public static final class RadiusPoisSettingHolder {

        public static final RadiusPoisSetting instance = new RadiusPoisSetting();
    }

    public static RadiusPoisSetting getInstance() {
        return RadiusPoisSettingHolder.instance;
    }

    @Override
    public void load() {
        // load the value from the settings class, not this one
        value = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).
                getInt(RadiusPoisSetting.class.getSuperclass().getName(), defaultValue);
    }

    @Override
    public void save() {
        // nothing to do here
    }

    public RadiusPoisSetting() {
        super();
        this.summaryResId = R.string.RadiusPoisDescr;
    }
}
