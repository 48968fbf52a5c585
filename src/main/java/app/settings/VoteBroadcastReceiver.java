/*
 * Handles a remote-input reply to a speed camera notification. It reads the reply text and the POI
 * id from the intent and compares the text case-insensitively with localized "seen" and "not seen"
 * phrases. A match sends a confirm or a down-vote on a background thread, broadcasts "close_vote"
 * locally and cancels the current speed camera notification.
 */
package app.settings;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.NotificationChannels;
import app.destinations.SpeedCamNotifier;

public class VoteBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = null;
        // -1 marks a missing id, and such an intent is ignored at the check below.
        final int poiId = intent.getIntExtra("extra_poi_id", -1);
        // From API 20 the platform unpacks the results. Older versions read them by hand from clip
        // data labelled as remote input results: the intent of the first item carries the result
        // bundle under EXTRA_RESULTS_DATA.
        if (Build.VERSION.SDK_INT >= 20) {
            extras = RemoteInput.getResultsFromIntent(intent);
        } else {
            Intent data = null;
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                ClipDescription clipDescription = clipData.getDescription();
                if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)
                        && clipDescription.getLabel().toString().contentEquals("android.remoteinput.results")) {
                    data = clipData.getItemAt(0).getIntent();
                    if (data != null) {
                        extras = (Bundle) data.getExtras().getParcelable(RemoteInput.EXTRA_RESULTS_DATA);
                    }
                }
            }
        }

        if (extras != null && poiId > -1) {
            CharSequence extra = extras.getCharSequence("extra_voice_reply");
            if (extra != null) {
                String speakButtonText = extra.toString();
                String message = "Vote Broadcast: " + speakButtonText + "/" + poiId;
                boolean success = false;
                // compareTo equal to 0 after lowercasing both sides means a case-insensitive exact
                // match. Any of the four "seen" phrases confirms the camera.
                if (speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamseen_voice1).toLowerCase()) == 0
                        || speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamseen_voice2).toLowerCase()) == 0
                        || speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamseen_voice3).toLowerCase()) == 0
                        || speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamseen_voice4).toLowerCase()) == 0) {
                    success = true;
                    // The server call runs on its own thread because onReceive runs on the main
                    // thread.
                    new Thread() {
                        @Override
                        public void run() {
                            PoibaseApp.instance.getServerClient().confirmPoi(poiId, true);
                        }
                    }.start();
                } else if (speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamnotseen).toLowerCase()) == 0
                        || speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamnotseen_voice1).toLowerCase()) == 0
                        || speakButtonText.toLowerCase().compareTo(context.getString(R.string.str_cockpitactivity_speedcamnotseen_voice2).toLowerCase()) == 0) {
                    success = true;
                    new Thread() {
                        @Override
                        public void run() {
                            PoibaseApp.instance.getServerClient().downVotePoi(poiId);
                        }
                    }.start();
                }

                // Unrecognized text leaves success false, so the notification stays open.
                if (success) {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PoibaseApp.instance);
                    Intent cancelIntent = new Intent("close_vote");
                    cancelIntent.putExtra("extra_poi_id", poiId);
                    localBroadcastManager.sendBroadcast(cancelIntent);
                    // The id is cleared after cancelling, so a later reply cancels nothing. From
                    // API 26 the channel helper's notification manager is used.
                    if (SpeedCamNotifier.notificationId != null) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationChannels.getInstance().getNotificationManager().cancel(SpeedCamNotifier.notificationId.intValue());
                        } else {
                            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                            nm.cancel(SpeedCamNotifier.notificationId.intValue());
                        }
                        SpeedCamNotifier.notificationId = null;
                    }
                }
            }
        }
    }
}
