/*
 * Reacts to the end of TextToSpeech setup: it reports an error on failure, and when the engine
 * lacks the app's language it offers to open the system TTS settings. If the user declines,
 * camping or pro users get a second question about vocal guidance; other users get an error
 * message.
 */
package app.gui.cockpit;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.TtsPlayer;
import app.settings.AppSettings;
import de.calrenix.poibase.gui.POIbaseMainActivity;

/**
 * implements onInit callback for TextToSpeech object
 */
public class TtsInitListener implements TextToSpeech.OnInitListener {

    public final POIbaseMainActivity activity;

    public TtsInitListener(POIbaseMainActivity activity) {
        this.activity = activity;
    }

    public void onInit(int value) {
        // On a failed setup only a message is shown and no language check runs.
        if (value == TextToSpeech.ERROR) {
            AppUtils.showMessageAsync(activity.getString(R.string.err_tts));
        } else {
            // The check uses the app's language code, not the device locale.
            if (!TtsPlayer.matchesLanguage(AppUtils.getLanguageCode())) {
                final ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.install_language), ConfirmDialog.DialogButtons.twoButtons);
                dialog.positiveText = activity.getString(R.string.to_installation);
                dialog.negativeText = activity.getString(R.string.str_no);
                dialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onPositive(Boolean value) {
                        Intent installIntent = new Intent();
                        // Opens the system TTS settings screen as a new task, since it is started
                        // from this listener rather than from a result flow.
                        installIntent.setAction("com.android.settings.TTS_SETTINGS");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(installIntent);
                    }

                    @Override
                    public void onNegative(Boolean value) {
                        // The follow-up question is offered only with a camping or pro license.
                        if (AppUtils.isCampingOrProAllowed()) {
                            final ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.turn_off_vocal_guidance_now), ConfirmDialog.DialogButtons.twoButtons);
                            dialog.positiveText = activity.getString(R.string.str_yes);
                            dialog.negativeText = activity.getString(R.string.str_no);
                            dialog.listener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onPositive(Boolean value) {
                                    // Saves the setting at once through SET_AND_SAVE.
                                    AppSettings.vocalGuidanceSetting.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);
                                }

                                @Override
                                public void onNegative(Boolean value) {
                                    // nothing to do here
                                }
                            };
                            dialog.show();
                        } else {
                            // Without that license the user only gets a message.
                            AppUtils.showMessageAsync(activity.getString(R.string.err_install_tts));
                        }
                    }
                };
                dialog.show();
            }
        }
    }
}
