/*
 * Read-only mirror of LitresToFillRouteSetting with its own title, moving in slider steps of five
 * litres. load reads the parent's stored value and save writes nothing.
 */
package app.settings.range;

import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class CacheLitresSetting extends LitresToFillRouteSetting {
    public static final class CacheLitresSettingHolder {
        public static final CacheLitresSetting instance = new CacheLitresSetting();
    }

    public static CacheLitresSetting getInstance() {
        return CacheLitresSettingHolder.instance;
    }

    @Override
    public int toProgress(Integer value) {
        // One progress step is five litres, so 60 maps to step 12. Integer division drops the
        // remainder, so 62 also lands on step 12.
        return value / 5;
    }

    @Override
    public Integer boxValue(int progress) {
        // Inverse of toProgress: step 12 gives back 60, so values set from the slider are always
        // multiples of five.
        return progress * 5;
    }

    @Override
    public void load() {
        // load the value from the settings class, not this one
        value = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).
                getInt(CacheLitresSetting.class.getSuperclass().getName(), defaultValue);
    }

    @Override
    public void save() {
        // nothing to do here
    }

    public CacheLitresSetting() {
        super();
        this.setTitleResId(R.string.CacheLitresToFillRouteTitle);
    }
}
