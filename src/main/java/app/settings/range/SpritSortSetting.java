/*
 * Single-choice setting for the Sprit sort order, whose default and entry list depend on AppUtils
 * checks.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.ui.SingleChoiceSetting;

public class SpritSortSetting extends SingleChoiceSetting {
    public static final class SpritSortSettingHolder {
        public static final SpritSortSetting instance = new SpritSortSetting(
                R.string.SpritSortTitle,
                R.string.SpritSortDescr
        );
    }

    public static SpritSortSetting getInstance() {
        return SpritSortSettingHolder.instance;
    }

    public SpritSortSetting(int titleResId, int descrResId) {
        // The default is 1 when isVersionCodeSix() holds, and 0 otherwise. Entries start as null
        // here and are set just below.
        super(
                AppUtils.isVersionCodeSix() ? 1 : 0,
                null,
                titleResId,
                descrResId);

        // With camping/pro access the choices come from SpritSortFilterList, and otherwise from
        // SpritSortNamesList.
        if (AppUtils.isCampingOrProAllowed()) {
            this.entries = new SpritSortFilterList(this);
        } else {
            this.entries = new SpritSortNamesList(this);
        }
    }
}
