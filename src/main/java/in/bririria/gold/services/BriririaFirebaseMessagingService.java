/*
 * Handles Firebase messaging callbacks for token refreshes and incoming messages. onNewToken sends
 * the new token and the instance id to the androidToken endpoint through the application's
 * authenticated request helper. onMessageReceived uses the data payload when there is one: it
 * reads title, body and a numeric type, puts the type-specific extra into a SplashActivity intent,
 * filters by the optional topics list against stored NotificationSettings, and then posts. A
 * message with only a notification payload is shown with its title and body. Both posting paths
 * use Constants.NOTIFICATION_ID, so a new notification replaces the one before.
 */
package in.bririria.gold.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.data.models.misc.NotificationSettings;
import in.bririria.gold.data.models.user.SetAndroidTokenRequest;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Constants;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.NotificationUtils;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

import java.util.ArrayList;
import java.util.Map;

public class BriririaFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        BriririaApplication application = (BriririaApplication) getApplicationContext();
        // The token is sent only while briririaAuth exists; a refresh that arrives without it is
        // dropped here and not retried.
        if (application.briririaAuth != null) {
            String instanceId = FirebaseInstanceId.getInstance().getId();
            BriririaAuthenticatedRequest briririaAuthenticatedRequest = application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAndroidTokenUrl(), new SetAndroidTokenRequest(token, instanceId));
            // The completion listener is empty, so the server's reply is neither checked nor acted
            // on.
            briririaAuthenticatedRequest.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {

                }
            }).start();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationUtils notificationUtils = new NotificationUtils(this);

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String body = data.get("body");
            Integer type;
            try {
                // Integer.valueOf on a missing key throws NumberFormatException. A message with no
                // type, or a non-numeric one, is therefore dropped without any notification.
                type = Integer.valueOf(data.get("type"));
            } catch (NumberFormatException e) {
                return;
            }
            NotificationCompat.Builder notificationBuilder = notificationUtils.getBuilder(title, body);

            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("type", type);
            // Only types 1, 5 and 8 add an extra (mtid, url and otid). Any other type reaches
            // SplashActivity carrying just "type".
            switch (type) {
                case 1:
                    notificationIntent.putExtra("mtid", data.get("mtid"));
                    break;
                case 5:
                    notificationIntent.putExtra("url", data.get("url"));
                    break;
                case 8:
                    notificationIntent.putExtra("otid", data.get("otid"));
                    break;
            }

            // Skip the notification if all its topics are disallowed, or at night when night notifications are off
            if (data.containsKey("topics")) {
                // Any exception in this block, such as malformed topics JSON, is caught and
                // ignored. The notification is then shown as if no filter applied.
                try {
                    String topicsJson = data.get("topics");
                    // The topics value must be a JSON array of integers, for example "[3,7]".
                    ArrayList<Integer> topics = new Gson().fromJson(topicsJson, new TypeToken<ArrayList<Integer>>() {
                    }.getType());
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String storedMap = preferences.getString("notificationSettings", "");
                    // When nothing is stored, the default "" is passed to Gson, which returns
                    // null. The fresh NotificationSettings below then supplies the defaults.
                    NotificationSettings notificationSettings = new Gson().fromJson(storedMap, NotificationSettings.class);
                    if (notificationSettings == null)
                        notificationSettings = new NotificationSettings();
                    // With topics [3,7] and both 3 and 7 disallowed, the message is dropped; with
                    // only 3 disallowed, it is shown. An empty list "[]" is always contained, so
                    // such a message is always dropped.
                    if (notificationSettings.disallowed.containsAll(topics))
                        return;
                    if (!notificationSettings.nightNotificationsAllowed) {
                        Integer hour = Functions.getDateHour(System.currentTimeMillis());
                        // The quiet window is hours 22 and 23 plus 0 through 8, as returned by
                        // Functions.getDateHour. At hour 8 the message is dropped; at hour 9 it is
                        // shown.
                        if (hour <= 8 || hour >= 22) {
                            return;
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Uses the same request code 0 and FLAG_UPDATE_CURRENT as AlarmReceiver, so the newest
            // extras replace earlier ones on the shared PendingIntent.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = notificationBuilder.build();
            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

            NotificationManager manager = notificationUtils.getManager();
            manager.notify(Constants.NOTIFICATION_ID, notification);
        } else if (remoteMessage.getNotification() != null) {
            // This branch sets no content intent and skips both the topic check and the night
            // check.
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            NotificationCompat.Builder notificationBuilder = notificationUtils.getBuilder(title, body);
            Notification notification = notificationBuilder.build();
            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

            NotificationManager manager = notificationUtils.getManager();
            manager.notify(Constants.NOTIFICATION_ID, notification);
        }
    }
}
