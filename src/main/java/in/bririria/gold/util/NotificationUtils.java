/*
 * Wraps a context to set up notification channels and build notifications. Creating an instance
 * registers two channels on Android O and later. getBuilder returns a builder tied to
 * ANDROID_CHANNEL_ID with the app's icons, expanding text and auto-cancel set.
 */
package in.bririria.gold.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import in.bririria.gold.R;

public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "in.bririria.gold.notifications";
    public static final String ANDROID_CHANNEL_NAME = "Default channel";

    private NotificationManager manager;

    public NotificationUtils(Context base) {
        super(base);
        createChannel();
    }

    /**
     * Returns at once below Android O, where channels do not exist; any exception while creating
     * them is ignored.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This high-importance channel's ID lacks the trailing "s" of ANDROID_CHANNEL_ID, so
            // it is a separate channel that getBuilder does not use.
            NotificationChannel highImportanceChannel = new NotificationChannel("in.bririria.gold.notification",
                    "Default channel", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(highImportanceChannel);

            // The default-importance channel that getBuilder posts to, with lights, vibration, a
            // green light and full content on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(
                    ANDROID_CHANNEL_ID,ANDROID_CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(notificationChannel);
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the system manager on first use and caches it.
     */
    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public NotificationCompat.Builder getBuilder(String title , String body) {
        return new NotificationCompat.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notif_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
    }
}
