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

import androidx.core.graphics.drawable.IconCompat;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.poi.model.Poi;
import app.poi.model.Poi2;
import app.settings.AppSettings;
import app.settings.PoiAlert;
import app.settings.VoteBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a wearable speed camera notification with a seen/not seen reply action, and cancels it
 * after alerts stop.
 */
public class SpeedCamNotifier {

    public static Integer notificationId = null;
    public static long lastShownMillis = 0;

    public PoiAlert lastCamera = null;

    public void update (PoiAlert alert, int speed, String advice) {

        // While a notification is shown and under 5000 ms old, a null alert falls through and
        // refreshes the current camera instead of cancelling.
        if (notificationId==null ||
                lastCamera==null ||
                SystemClock.elapsedRealtime()-lastShownMillis>5000) {

            if (alert==null || !AppSettings.speedcamWearNotification.isEnabled()) {
                // The cancel waits until at least 5000 ms since the last shown alert, so short
                // gaps in alerts do not make the notification flicker.
                if (notificationId!=null && SystemClock.elapsedRealtime()-lastShownMillis>5000) {
                    if (Build.VERSION.SDK_INT>=26) {
                        PoiQuery.getInstance().getNotificationManager().cancel(notificationId);
                    } else {
                        new c.g.e.m(PoibaseApp.instance).a(notificationId);
                    }
                    notificationId = null;
                    lastCamera = null;
                }
                return;
            }

        }
        boolean notificationSoundRequired;

        // Sound plays only when the camera changes. Updates for the same poiId reuse the earlier
        // vibration state.
        if (lastCamera==null || (alert!=null && alert.poiId!=lastCamera.poiId)) {
            notificationSoundRequired = true;
        } else {
            notificationSoundRequired = false;
        }

        if (alert!=null) {
            // A copy is kept, so later changes to the caller's alert cannot change lastCamera.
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
        // lastCamera is not null here: a null alert with a null lastCamera returns in the first
        // block.
        Poi mPoi = CacheManager.routeCache.getPoi(lastCamera.poiId);
        Poi2 primaryCategory = null;
        if (mPoi!=null) {
            primaryCategory = mPoi.getPrimaryCategory();
        }
        if (primaryCategory==null) {
            // Without a category there is no title for the notification or for the reply prompt,
            // so nothing is shown.
            return;
        }

        String distTimeFormatted = "";

        if (alert!=null) {
            distTimeFormatted = mContext.getString(R.string.in) + " " +
                    lastCamera.nearestTime + "m";
        }
        // Driving faster than the distance to the camera adds the too-fast prefix and forces sound
        // even for the same camera.
        if (speed>lastCamera.getDistance()) {
            distTimeFormatted = mContext.getString(R.string.toofast) + " " + distTimeFormatted + "!!!";
            notificationSoundRequired = true;
        }


        if (advice!=null) {
            distTimeFormatted = advice + " ++ " + distTimeFormatted;
        }

        String CHOICE_SPEED_CAM_SEEN = mContext.getString(R.string.str_cockpitactivity_speedcamseen);
        String CHOICE_SPEED_CAM_NOT_SEEN = mContext.getString(R.string.str_cockpitactivity_speedcamnotseen);

        String KEY_REPLY = "extra_voice_reply";
        Set<String> allowedDataTypes = new HashSet<>();
        Bundle extras = new Bundle();

        c.g.e.n mReply = new c.g.e.n(KEY_REPLY,
                primaryCategory.name,
                new String[] {CHOICE_SPEED_CAM_SEEN,CHOICE_SPEED_CAM_NOT_SEEN},
                true, 0, extras, allowedDataTypes);

        Intent quickIntent = new Intent(mContext, VoteBroadcastReceiver.class);
        quickIntent.putExtra("extra_poi_id", mPoi.poiId);
        quickIntent.setAction("action_demand");
        PendingIntent quickReplyIntent =
                PendingIntent.getBroadcast(mContext, 0, quickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String label = mContext.getString(R.string.speedcam_report);
        IconCompat iconCompat = IconCompat.a(null, "", R.drawable.ic_smartwatch_speedcam);
        Bundle actionExtras = new Bundle ();
        CharSequence actionTitle = c.g.e.g_2.c(label);

        List<c.g.e.n> remoteInputs = new ArrayList<>();
        remoteInputs.add(mReply);
        List<c.g.e.n> dataOnlyInputs = new ArrayList<>();
        List<c.g.e.n> textInputs = new ArrayList<>();
        // Sorts the reply inputs into data-only inputs (no free text, no choices, some data types)
        // and text inputs, because the action takes them as separate arrays. The single input here
        // has choices, so it always goes to the text list.
        for (c.g.e.n input : remoteInputs) {
            // inputs without free text and without choices that accept only data
            boolean dataOnly;
            if (!input.d) {
                CharSequence[] choices = input.c;
                Set<String> dataTypes;
                dataOnly = (choices == null || choices.length == 0)
                        && (dataTypes = input.g) != null && !dataTypes.isEmpty();
            } else {
                dataOnly = false;
            }
            if (dataOnly) {
                dataOnlyInputs.add(input);
                continue;
            }
            textInputs.add(input);
        }
        c.g.e.n[] dataOnlyArray = dataOnlyInputs.isEmpty() ? null
                : dataOnlyInputs.toArray(new c.g.e.n[dataOnlyInputs.size()]);
        c.g.e.n[] textArray = textInputs.isEmpty() ? null
                : textInputs.toArray(new c.g.e.n[textInputs.size()]);

        c.g.e.e_2 mReplyAction = new c.g.e.e_2(iconCompat,
                actionTitle,
                quickReplyIntent, actionExtras,
                textArray, dataOnlyArray, true,
                0, true, false);

        c.g.e.g_2 notificationBuilder;

        String channelId = "de.calrenix.poibase.Wear";

        Notification notification;

        if (Build.VERSION.SDK_INT>=26) {
            ContextWrapper wrapper = PoiQuery.getInstance();
            notificationBuilder = new c.g.e.g_2(
                    wrapper.getApplicationContext(),
                    channelId);
            CharSequence notificationTxt = primaryCategory.name;
            notificationBuilder.b(notificationTxt);
            notificationBuilder.a(distTimeFormatted);
            notificationBuilder.O.icon = R.drawable.ic_settings_speedcam;
            Bitmap mmdefaultLargeIcon = BitmapFactory
                    .decodeResource(PoiQuery.getInstance().getResources(), R.drawable.ic_launcher);
            // Before O_MR1 the large icon is shrunk to the compat maximum while keeping its aspect
            // ratio. For example, a 192x192 icon with a 64x64 limit gets ratio 1/3 and becomes
            // 64x64.
            if (mmdefaultLargeIcon!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources rsrc = notificationBuilder.a_5.getResources();
                int imageWidth = rsrc.getDimensionPixelSize(
                        c.g.b_2.compat_notification_large_icon_max_width);
                int imageHeight = rsrc.getDimensionPixelSize(
                        c.g.b_2.compat_notification_large_icon_max_height);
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
            notificationBuilder.i = mmdefaultLargeIcon;
            notificationBuilder.a(16, false);
            notificationBuilder.f = null;
            notificationBuilder.a(16, true);
            notificationBuilder.a(8, false);
            notificationBuilder.a(Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/" + R.raw.alert));
            if (!notificationSoundRequired) {
                // A {0} pattern gives no vibration for repeat updates of the same camera.
                long[] mVibratePattern = {0};
                notificationBuilder.O.vibrate = mVibratePattern;
            }

            c.g.e.j mWear = new c.g.e.j();
            mWear.a.add(mReplyAction);
            mWear.a(notificationBuilder);

            notification = notificationBuilder.a();

        } else {
            notificationBuilder = new c.g.e.g_2(mContext,
                    channelId);
            notificationBuilder.O.icon = R.drawable.ic_launcher;
            notificationBuilder.b(primaryCategory.name);
            notificationBuilder.a(distTimeFormatted);
            notificationBuilder.a(16, true);
            notificationBuilder.a(8, false);
            notificationBuilder.a(Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/" + R.raw.alert));
            if (!notificationSoundRequired) {
                long[] mVibratePattern = {0};
                notificationBuilder.O.vibrate = mVibratePattern;
            }
            c.g.e.j mWear = new c.g.e.j();
            mWear.a.add(mReplyAction);
            mWear.a(notificationBuilder);

            notification = notificationBuilder.a();
        }

        c.g.e.m notification16 = new c.g.e.m(mContext);

        // extras of the built notification
        Bundle notificationExtras = a.a.a.c_2.a(notification);

        // When the extras ask for the side channel, the notification is sent through a command and
        // the direct one is cancelled, so it is never posted twice.
        final boolean sideChannelRequired =
                notificationExtras != null && notificationExtras.getBoolean("android.support.useSideChannel");

        if (sideChannelRequired) {

            c.g.e.m.b_2 mCommand =
                    new c.g.e.m.b_2(notification16.a.getPackageName(), 112863528, null,
                            notification);
            notification16.a(mCommand);
            notification16.b_4.cancel(null, 112863528);
        } else {
            notification16.b_4.notify(null,
                    112863528, notification);
        }

        // A fixed id is used, so each update replaces the one notification instead of stacking new
        // ones.
        if (notificationId==null) notificationId = 112863528;

        if (alert!=null) {
            // Only real alerts restart the 5000 ms window. Refreshes with a null alert do not
            // extend it.
            lastShownMillis = SystemClock.elapsedRealtime();
        }
    }

}
