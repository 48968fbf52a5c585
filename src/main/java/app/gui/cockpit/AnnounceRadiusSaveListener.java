/*
 * Handles the OK button of the dialog whose slider value is kept in AppSettings.limitAnnSeconds.
 * Like the distance listener, it first checks that a toggle is on and shows the pro dialog
 * otherwise. It then copies the slider progress into the static field and writes it to default
 * shared preferences.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import app.destinations.AppUtils;
import app.settings.AppSettings;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AnnounceRadiusSaveListener implements DialogInterface.OnClickListener {
    public final AnnouncementItemClickListener listener;
    public final DiscreteSeekBar seekBar;

    public AnnounceRadiusSaveListener(AnnouncementItemClickListener announcementItemClickListener, DiscreteSeekBar discreteSeekBar) {
        this.listener = announcementItemClickListener;
        this.seekBar = discreteSeekBar;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (!PoibaseApp.instance.isAnyToggleOn()) {
            AppUtils.showProDialog(this.listener.fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeedannounce_regmsg), false);
            return;
        }
        AppSettings.limitAnnSeconds = this.seekBar.getProgress();
        // The value is stored under "key_limit_ann_radius". apply() writes asynchronously, but the
        // in-memory field is already updated for readers in this process.
        PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_limit_ann_radius", AppSettings.limitAnnSeconds).apply();
    }
}
