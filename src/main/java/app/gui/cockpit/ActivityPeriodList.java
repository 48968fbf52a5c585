/*
 * Six labels for the mobile camera period slider; each label's index is the slider step 0..5,
 * which TimestampConfirmListener turns into hours, so the order here must match that mapping.
 */
package app.gui.cockpit;

import campingplus.poibase.de.R;

import java.util.ArrayList;

public class ActivityPeriodList extends ArrayList<String> {
    public final SettingsClickListener outer;

    public ActivityPeriodList(SettingsClickListener settingsClickListener) {
        outer = settingsClickListener;
        add(outer.fragment.getString(R.string.only_active_cams_today));
        add(outer.fragment.getString(R.string.active_in_last_6months));
        add(outer.fragment.getString(R.string.active_in_last_1year));
        add(outer.fragment.getString(R.string.active_in_last_2years));
        add(outer.fragment.getString(R.string.active_in_last_3years));
        add(outer.fragment.getString(R.string.all_mobilecam_places));
    }
}
