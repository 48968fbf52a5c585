/*
 * Turns GPS state reports into spoken "signal found" and "no signal" announcements. setGpsState
 * drops repeated states and stays silent until the first fix (state 3) has been seen. It then
 * checks the setting and the service flags and starts a thread that waits for audio to go idle
 * before speaking. The state fields are volatile because that thread reads them after the caller
 * may already have reported a newer state.
 */
package app.destinations;

import campingplus.poibase.de.R;

import app.gui.cockpit.GpsStatus;
import app.settings.AppSettings;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.LinkedList;


public class GpsStateNotifier {

    /**
     * pendingState tracks states 1 and 2, and lastState tracks 3 and 4, with -1 meaning none yet.
     * announcedState holds the last spoken state, which prevents repeating an announcement.
     */
    public volatile int pendingState;
    public volatile int lastState;
    public volatile int announcedState;

    public boolean hasFix;

    public GpsStateNotifier () {
        new LinkedList<>();
        lastState = -1;
        announcedState = -1;
        hasFix = false;
    }

    public final void waitForInit () {
        // Waits only while both a raw clip and navigation audio report busy, and rechecks once a
        // second.
        while (TtsPlayer.playing &&
                GpsStatus.audioActive) {
            try {
                Thread.sleep(1000);
            } catch (Exception ignore) {}
        }
    }

    public void setGpsState (final int state) {

        // States 1 and 2 only update pendingState. Any other value changes nothing and falls
        // through to the checks below.
        switch (state) {
            case 1 :
                if (pendingState==1) return;
                pendingState = 1;
                break;
            case 2 :
                if (pendingState==2) return;
                pendingState = 2;
                break;
            case 3 :
                if (lastState==3) return;
                lastState = 3;
                break;
            case 4 :
                if (lastState==4) return;
                lastState = 4;
                break;
        }

        // announcements start only after the first fix was found
        if (!hasFix) {
            if (lastState == 3) {
                hasFix = true;
            }
            return;
        }

        if (!AppSettings.gpsStatusNotice.isEnabled()) return;

        // While the service is running, nothing is announced until its background alert is done.
        if (!PoiwarnerService.backgroundAlertDone &&
                PoibaseApp.serviceRunning)
            return;

        new Thread (new Runnable() {
            @Override
            public void run() {
                waitForInit();
                // The state is checked again after the wait. Nothing is spoken if a newer state
                // arrived meanwhile or this state was already announced. For example, if 4 is
                // quickly followed by 3, the thread for 4 sees lastState 3 and stays silent.
                // States 1 and 2 are never spoken, because they never set lastState.
                if (lastState==state && announcedState!=state) {
                    announcedState = state;
                    if (state==3) {
                        PoiwarnerService.soundPlayer.queueSpeech(R.raw.gpssignalgefunden,
                            PoibaseApp.instance.getString(R.string.gps_signal_found));
                    } else
                    if (state==4) {
                        PoiwarnerService.soundPlayer.queueSpeech(R.raw.kein_gpssignal,
                            PoibaseApp.instance.getString(R.string.no_gps_signal));
                    }
                }

            }
        }).start();

    }

}
