/*
 * Handles the OK button of the dialog that sets how far above the limit a speed announcement
 * waits. If no toggle in the app instance is on, it shows the pro dialog and changes nothing.
 * Otherwise it writes -1 (checkbox ticked) or the slider value into AppSettings.limitAnnExceed and
 * then persists it.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.destinations.AppUtils;
import app.settings.AppSettings;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AnnounceDistanceOkListener implements DialogInterface.OnClickListener {
    public final AnnouncementItemClickListener listener;
    public final CheckBox checkBox;
    public final DiscreteSeekBar seekBar;

    public AnnounceDistanceOkListener(AnnouncementItemClickListener announcementItemClickListener, CheckBox checkBox, DiscreteSeekBar discreteSeekBar) {
        this.listener = announcementItemClickListener;
        this.checkBox = checkBox;
        this.seekBar = discreteSeekBar;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With no toggle on, the stored setting stays untouched and the user sees the registration
        // message instead.
        if (!PoibaseApp.instance.isAnyToggleOn()) {
            AppUtils.showProDialog(this.listener.fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeedannounce_regmsg), false);
            return;
        }
        if (this.checkBox.isChecked()) {
            // -1 marks the ticked-checkbox state in place of a km/h amount.
            AppSettings.limitAnnExceed = -1;
        } else {
            AppSettings.limitAnnExceed = this.seekBar.getProgress();
        }
        AppSettings.saveLimitAnnExceed(PoibaseApp.instance);
    }
}
