/*
 * Posts a fixed tournament-reminder notification whenever this receiver gets a broadcast. Tapping
 * the notification opens SplashActivity with type 1 and the mtid extra copied from the incoming
 * intent.
 */
package in.bririria.gold.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.util.Constants;
import in.bririria.gold.util.NotificationUtils;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils notificationUtils = new NotificationUtils(context);
        NotificationCompat.Builder notificationBuilder = notificationUtils.getBuilder("Tournament you registered for is about to start", "Don't miss it. Get on the app now");

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // Type 1 with an mtid extra is the same pair the messaging service builds for type-1 data
        // messages.
        notificationIntent.putExtra("type", 1);
        notificationIntent.putExtra("mtid", intent.getStringExtra("mtid"));
        // Request code 0 with FLAG_UPDATE_CURRENT makes this share one PendingIntent for
        // SplashActivity with the messaging service. Each new notification overwrites the extras
        // of that shared intent.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = notificationBuilder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        NotificationManager manager = notificationUtils.getManager();
        manager.notify(Constants.NOTIFICATION_ID, notification);
    }
}
