/*
 * Integer range setting for the longest detour, stored in seconds, moved in five-minute slider
 * steps and shown in minutes. With 600, 300 and 1500, toProgress gives steps 2, 1 and 5, and the
 * display shows 10, 5 and 25 Min.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.typed.IntRangeSetting;

public class DetourSecMaxSetting extends IntRangeSetting {
    public static final class DetourSecMaxSettingHolder {
        public static final DetourSecMaxSetting instance = new DetourSecMaxSetting();
    }

    public static DetourSecMaxSetting getInstance() {
        return DetourSecMaxSettingHolder.instance;
    }

    // seconds to progress steps of five minutes
    @Override
    public int toProgress(Integer value) {
        return value / 300;
    }

    // seconds to minutes for display
    @Override
    public Integer normalize(Integer value) {
        return value / 60;
    }

    // progress steps back to seconds
    @Override
    public Integer boxValue(int progress) {
        return progress * 300;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    public DetourSecMaxSetting() {
        super(600, 300, 1500);
        configure(leftLabel, rightLabel, "s", R.string.DetourSecMaxTitle, R.string.DetourSecMaxDescr, "%d Min.");

        // Without offline access the free range ends at 900 seconds, which is step 3, and the
        // slider dialog pulls higher picks back.
        if (!AppUtils.isOfflineAccess()) maxFreeRange = 900;
    }
}
