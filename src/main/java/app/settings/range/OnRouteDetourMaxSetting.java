/*
 * Integer range setting for the longest on-route detour, stored in seconds, moved in one-minute
 * steps and shown in minutes. With 240, 60 and 360, toProgress gives steps 4, 1 and 6, and the
 * bubble shows 4, 1 and 6 Min.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class OnRouteDetourMaxSetting extends IntRangeSetting {
    public static final class OnRouteDetourMaxSettingHolder {
        public static final OnRouteDetourMaxSetting instance = new OnRouteDetourMaxSetting();
    }

    public static OnRouteDetourMaxSetting getInstance() {
        return OnRouteDetourMaxSettingHolder.instance;
    }

    public final String leftLabel = null;
    public final String rightLabel = null;

    // seconds to progress steps of one minute
    @Override
    public int toProgress(Integer value) {
        // Seconds short of a full minute are dropped, so 150 gives step 2.
        return value / 60;
    }

    // progress steps back to seconds
    @Override
    public Integer boxValue(int progress) {
        return progress * 60;
    }

    // seconds to minutes for display
    @Override
    public Integer normalize(Integer value) {
        return value / 60;
    }

    public OnRouteDetourMaxSetting() {
        super(240, 60, 360);
        configure(leftLabel, rightLabel, "s", R.string.OnRouteDetourMaxTitle, R.string.OnRouteDetourMaxDescr, "%d Min.");
    }
}
