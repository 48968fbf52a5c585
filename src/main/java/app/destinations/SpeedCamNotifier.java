/*
 * Posts, refreshes and cancels a single notification for the nearest speed camera, with a wearable
 * reply action for reporting whether the camera was seen. update keeps a copy of the last alert
 * and the time it was shown in shared state. When no alert is given or the setting is off, an
 * existing notification is cancelled only once more than five seconds have passed since the last
 * alert. The text combines a distance, a too-fast warning and optional advice. Every post uses one
 * fixed id, so each update replaces the previous notification.
 */
package app.destinations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.settings.AppSettings;
import app.settings.PoiAlert;
import app.settings.VoteBroadcastReceiver;

public class SpeedCamNotifier {

    /**
     * These two fields are static and shared by all instances; lastCamera belongs to each
     * instance.
     */
    public static Integer notificationId = null;
    public static long lastShownMillis = 0;

    public PoiAlert lastCamera = null;

    public void update (PoiAlert alert, int speed, String advice) {

        // The cancel path is checked only when no notification is up, no camera is remembered, or
        // the last alert is more than 5 s old. Within 5 s of an alert, a null alert skips this
        // path and reposts the remembered camera.
        if (notificationId==null ||
                lastCamera==null ||
                SystemClock.elapsedRealtime()-lastShownMillis>5000) {

            if (alert==null || !AppSettings.speedcamWearNotification.isEnabled()) {
                if (notificationId!=null && SystemClock.elapsedRealtime()-lastShownMillis>5000) {
                    // On API 26 and above, the notification is cancelled through the channel
                    // helper's manager; on older versions, through NotificationManagerCompat.
                    if (Build.VERSION.SDK_INT>=26) {
                        NotificationChannels.getInstance().getNotificationManager().cancel(notificationId);
                    } else {
                        NotificationManagerCompat.from(PoibaseApp.instance).cancel(notificationId);
                    }
                    notificationId = null;
                    lastCamera = null;
                }
                return;
            }

        }
        boolean notificationSoundRequired;

        // Sound is required for the first camera or a different camera. A repeat of the same
        // camera starts without sound but can still gain it below when the speed is too high.
        if (lastCamera==null || (alert!=null && alert.poiId!=lastCamera.poiId)) {
            notificationSoundRequired = true;
        } else {
            notificationSoundRequired = false;
        }

        if (alert!=null) {
            // Copies the alert field by field, so later changes to the caller's object do not
            // alter the remembered camera.
            PoiAlert camera = new PoiAlert();
            camera.poiId = alert.poiId;
            camera.nearestDistance = alert.nearestDistance;
            camera.primaryCategoryId = alert.primaryCategoryId;
            camera.secondaryCategoryId = alert.secondaryCategoryId;
            camera.alertType = alert.alertType;
            camera.latitude = alert.latitude;
            camera.longitude = alert.longitude;
            camera.nearestTime = alert.nearestTime;
            camera.flags = alert.flags;
            camera.timestamp = alert.timestamp;
            camera.poiRecordId = alert.poiRecordId;
            lastCamera = camera;
        }

        Context mContext = PoibaseApp.instance;
        // Without the cached POI or its primary category, nothing is posted and lastShownMillis
        // keeps its old value.
        Poi mPoi = CacheManager.routeCache.getPoi(lastCamera.poiId);
        Category primaryCategory = null;
        if (mPoi!=null) {
            primaryCategory = mPoi.getPrimaryCategory();
        }
        if (primaryCategory==null) {
            return;
        }

        String distTimeFormatted = "";

        // Without an alert, the distance text stays empty. With one, it is the R.string.in text, a
        // space, nearestTime and "m"; for example, 300 gives "<in> 300m".
        if (alert!=null) {
            distTimeFormatted = mContext.getString(R.string.in) + " " +
                    lastCamera.nearestTime + "m";
        }
        // A speed above the camera's distance value puts the too-fast text in front, appends "!!!"
        // and forces sound.
        if (speed>lastCamera.getDistance()) {
            distTimeFormatted = mContext.getString(R.string.toofast) + " " + distTimeFormatted + "!!!";
            notificationSoundRequired = true;
        }


        // Advice, when present, is put in front, separated by " ++ ".
        if (advice!=null) {
            distTimeFormatted = advice + " ++ " + distTimeFormatted;
        }

        String CHOICE_SPEED_CAM_SEEN = mContext.getString(R.string.str_cockpitactivity_speedcamseen);
        String CHOICE_SPEED_CAM_NOT_SEEN = mContext.getString(R.string.str_cockpitactivity_speedcamnotseen);

        String KEY_REPLY = "extra_voice_reply";
        Bundle extras = new Bundle();

        // The reply offers two fixed choices plus free text and is labelled with the category
        // name; the answer comes back under KEY_REPLY.
        RemoteInput mReply = new RemoteInput.Builder(KEY_REPLY)
                .setLabel(primaryCategory.name)
                .setChoices(new String[] {CHOICE_SPEED_CAM_SEEN,CHOICE_SPEED_CAM_NOT_SEEN})
                .setAllowFreeFormInput(true).addExtras(extras).build();

        // The action broadcasts action_demand with the POI id to VoteBroadcastReceiver. Request
        // code 0 with FLAG_UPDATE_CURRENT means every post reuses one PendingIntent and refreshes
        // its extras.
        Intent quickIntent = new Intent(mContext, VoteBroadcastReceiver.class);
        quickIntent.putExtra("extra_poi_id", mPoi.poiId);
        quickIntent.setAction("action_demand");
        PendingIntent quickReplyIntent =
                PendingIntent.getBroadcast(mContext, 0, quickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String label = mContext.getString(R.string.speedcam_report);
        IconCompat iconCompat = IconCompat.createWithResource(mContext, R.drawable.ic_smartwatch_speedcam);
        Bundle actionExtras = new Bundle ();
        CharSequence actionTitle = label;

        NotificationCompat.Action mReplyAction = new NotificationCompat.Action.Builder(iconCompat,
                actionTitle,
                quickReplyIntent).addExtras(actionExtras)
                .addRemoteInput(mReply).setAllowGeneratedReplies(true).build();

        NotificationCompat.Builder notificationBuilder;

        String channelId = "de.calrenix.poibase.Wear";

        Notification notification;

        if (Build.VERSION.SDK_INT>=26) {
            ContextWrapper wrapper = NotificationChannels.getInstance();
            notificationBuilder = new NotificationCompat.Builder(
                    wrapper.getApplicationContext(),
                    channelId);
            CharSequence notificationTxt = primaryCategory.name;
            notificationBuilder.setContentTitle(notificationTxt);
            notificationBuilder.setContentText(distTimeFormatted);
            notificationBuilder.setSmallIcon(R.drawable.ic_settings_speedcam);
            Bitmap mmdefaultLargeIcon = BitmapFactory
                    .decodeResource(NotificationChannels.getInstance().getResources(), R.drawable.ic_launcher);
            // Inside this branch, only API 26 is below O_MR1. There, an icon larger than the
            // compat maximum is scaled down with its aspect ratio kept; for example, 192×192 with
            // a 64×64 limit gives a ratio of 1/3 and a 64×64 icon. Math.max(1, …) prevents
            // division by zero.
            if (mmdefaultLargeIcon!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources rsrc = wrapper.getApplicationContext().getResources();
                int imageWidth = rsrc.getDimensionPixelSize(
                        androidx.core.R.dimen.compat_notification_large_icon_max_width);
                int imageHeight = rsrc.getDimensionPixelSize(
                        androidx.core.R.dimen.compat_notification_large_icon_max_height);
                if (mmdefaultLargeIcon.getWidth() > imageWidth
                        || mmdefaultLargeIcon.getHeight() > imageHeight) {
                    double ratio = Math.min(
                            (double) imageWidth / Math.max(1, mmdefaultLargeIcon.getWidth()),
                            (double) imageHeight / Math.max(1, mmdefaultLargeIcon.getHeight()));
                    mmdefaultLargeIcon = Bitmap.createScaledBitmap(mmdefaultLargeIcon,
                            (int) Math.ceil(mmdefaultLargeIcon.getWidth() * ratio),
                            (int) Math.ceil(mmdefaultLargeIcon.getHeight() * ratio),
                            true);
                }
            }
            notificationBuilder.setLargeIcon(mmdefaultLargeIcon);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContentIntent(null);
            // This call overrides the false set two lines above, so a tap dismisses the
            // notification.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOnlyAlertOnce(false);
            notificationBuilder.setSound(Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/" + R.raw.alert));
            // A repost that needs no sound gets a vibration pattern of a single zero delay; the
            // sound URI is still set either way.
            if (!notificationSoundRequired) {
                long[] mVibratePattern = {0};
                notificationBuilder.setVibrate(mVibratePattern);
            }

            NotificationCompat.WearableExtender mWear = new NotificationCompat.WearableExtender();
            mWear.addAction(mReplyAction);
            mWear.extend(notificationBuilder);

            notification = notificationBuilder.build();

        } else {
            notificationBuilder = new NotificationCompat.Builder(mContext,
                    channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setContentTitle(primaryCategory.name);
            notificationBuilder.setContentText(distTimeFormatted);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOnlyAlertOnce(false);
            notificationBuilder.setSound(Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/" + R.raw.alert));
            if (!notificationSoundRequired) {
                long[] mVibratePattern = {0};
                notificationBuilder.setVibrate(mVibratePattern);
            }
            NotificationCompat.WearableExtender mWear = new NotificationCompat.WearableExtender();
            mWear.addAction(mReplyAction);
            mWear.extend(notificationBuilder);

            notification = notificationBuilder.build();
        }

        // NotificationManagerCompat posts directly, or through its side channel when the
        // notification asks for it.
        NotificationManagerCompat.from(mContext).notify(112863528, notification);

        // The id is stored on the first post, and that non-null value is what later enables
        // cancelling.
        if (notificationId==null) notificationId = 112863528;

        // Only a real alert restarts the 5 s window; reposts from the remembered camera leave it
        // unchanged.
        if (alert!=null) {
            lastShownMillis = SystemClock.elapsedRealtime();
        }
    }

}
