/*
 * Applies the choice from the speed-sign dialog. The shared counter holds 0, 1 or 2, and the OK
 * press turns it into two saved boolean settings before refreshing the options list.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.settings.AppSettings;

import java.util.concurrent.atomic.AtomicInteger;

public class SpeedDialogOkListener implements DialogInterface.OnClickListener {
    public final SpeedOptionsItemClickListener listener;
    public final AtomicInteger counter;

    public SpeedDialogOkListener(SpeedOptionsItemClickListener speedOptionsItemClickListener, AtomicInteger atomicInteger) {
        this.listener = speedOptionsItemClickListener;
        this.counter = atomicInteger;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Counter 1 turns showSpeedSign on and showSpeedSignAlways off, 2 turns both on, and 0
        // turns both off.
        AppSettings.showSpeedSign.set(this.counter.get() > 0, AppSettings.SaveMode.SET_AND_SAVE);
        AppSettings.showSpeedSignAlways.set(this.counter.get() == 2, AppSettings.SaveMode.SET_AND_SAVE);
        // The refresh runs after both settings are saved, so the list shows the new state.
        OptionsFragment.postRefresh(this.listener.fragment, this.listener.bundle);
    }
}
