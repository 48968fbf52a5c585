/*
 * Creates three notification channels (startup agent, background monitoring and smartwatch) on
 * Android 8.0 and later, and builds notifications for two of them. The channels are registered in
 * the constructor, so creating the shared instance through getInstance is enough to set them up.
 * The builders pass the same channel ids the constructor registered. The system
 * NotificationManager is looked up once and then cached.
 */
package app.destinations;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.util.DebugLog;

/**
 * Channel and notification initialization.
 *
 */
@TargetApi(26)
public class NotificationChannels extends ContextWrapper {
    /**
     * Shared instance, created on the first getInstance call from the application context.
     */
    public static NotificationChannels instance;
    public NotificationManager notificationManager;

    public NotificationChannels(Context base) {
        super(base);
        // Minimum importance, no lights or vibration and secret lock-screen visibility keep this
        // channel unobtrusive.
        NotificationChannel startagentChannel = new NotificationChannel(
                "de.calrenix.poibase.Startagent",
                "Startagent",
                NotificationManager.IMPORTANCE_MIN);
        startagentChannel.enableLights(false);
        startagentChannel.enableVibration(false);
        startagentChannel.setLightColor(Color.GREEN);
        startagentChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        // Creating a channel id that already exists only updates its name and description. The
        // importance, lights and sound set here take effect only the first time the channel is
        // created on a device.
        getNotificationManager().createNotificationChannel(startagentChannel);

        // High importance with lights and vibration, shown in full on the lock screen. Its visible
        // name comes from a string resource, unlike the other two channels.
        NotificationChannel channel = new NotificationChannel(
                "de.calrenix.poibase.Background",
                getString(R.string.background_monitoring_title),
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel);

        NotificationChannel wearChannel = new NotificationChannel(
                "de.calrenix.poibase.Wear",
                "Smartwatch",
                NotificationManager.IMPORTANCE_DEFAULT);
        wearChannel.enableLights(true);
        // The smartwatch channel uses the raw resource named silent as its sound. It is addressed
        // by an android.resource URI built from the package name and the resource id, with speech
        // content and notification usage attributes.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        wearChannel.setSound(Uri.parse(DebugLog.newBuilder("android.resource://").append(getPackageName()).append("/")
                .append(R.raw.silent).toString()), audioAttributes);
        wearChannel.enableVibration(false);
        wearChannel.setLightColor(Color.GREEN);
        wearChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(wearChannel);
    }

    /**
     * Uses the application context, so the application instance must already be set before the
     * first call.
     */
    public static NotificationChannels getInstance() {
        if (instance == null) {
            instance = new NotificationChannels(PoibaseApp.instance.getApplicationContext());
        }
        return instance;
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Builds a notification on the Background channel.
     * @return notification builder instance
     */
    public Notification.Builder buildBackgroundNotification(String title, String message, PendingIntent resultPendingIntent) {
        // Auto-cancel is off, so tapping the notification does not remove it. The large icon is
        // decoded from the launcher drawable on every call.
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "de.calrenix.poibase.Background")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_settings_speedcam)
                .setLargeIcon(BitmapFactory.decodeResource(NotificationChannels.getInstance().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(false);
        if (builder != null) {
            builder.setContentIntent(resultPendingIntent);
        }
        return builder;
    }

    /**
     * Builds a notification on the Startagent channel.
     * @return notification builder
     */
    public Notification.Builder buildStartagentNotification(String title, String message, PendingIntent resultPendingIntent) {
        // Same shape as the background builder, but on the startup agent channel with its minimum
        // importance.
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "de.calrenix.poibase.Startagent")
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_settings_speedcam)
                .setLargeIcon(BitmapFactory.decodeResource(NotificationChannels.getInstance().getResources(), R.drawable.ic_launcher))
                .setAutoCancel(false);
        if (builder != null) {
            builder.setContentIntent(resultPendingIntent);
        }
        return builder;
    }
}
