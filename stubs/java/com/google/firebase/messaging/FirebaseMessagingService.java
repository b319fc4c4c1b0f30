// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (no Firebase here): a Service
// whose onMessageReceived / onNewToken the app overrides. No messages arrive by themselves. A run
// or test delivers one by calling onMessageReceived(new RemoteMessage(data)) on the service (e.g.
// built with Robolectric.buildService(...).create().get()), or by starting the service with an
// intent:
//   action ACTION_MESSAGE ("com.google.firebase.MESSAGING_EVENT"): every String extra goes into
//     the data map, except EXTRA_NOTIFICATION_TITLE / EXTRA_NOTIFICATION_BODY which, if present,
//     make the notification part;
//   action ACTION_NEW_TOKEN ("com.google.firebase.messaging.NEW_TOKEN"): onNewToken(extra
//     EXTRA_TOKEN, or FirebaseInstanceId's token if absent).
// Both are handled on the calling (main) thread, then the service stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";
    public static final String EXTRA_TOKEN = "token";

    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the messaging token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            onMessageReceived(messageFrom(intent.getExtras()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            onNewToken(token != null ? token : FirebaseInstanceId.getInstance().getToken());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    private static RemoteMessage messageFrom(Bundle extras) {
        Map<String, String> data = new HashMap<String, String>();
        String title = null;
        String body = null;
        boolean hasNotification = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (EXTRA_NOTIFICATION_TITLE.equals(key)) {
                    title = (String) value;
                    hasNotification = true;
                } else if (EXTRA_NOTIFICATION_BODY.equals(key)) {
                    body = (String) value;
                    hasNotification = true;
                } else {
                    data.put(key, (String) value);
                }
            }
        }
        return new RemoteMessage(data, hasNotification ? new RemoteMessage.Notification(title, body) : null);
    }
}
