// Stand-in for Firebase Cloud Messaging's RemoteMessage (no Firebase here): a push message with a
// data map and an optional notification part (title, body). A run or test makes one with
// new RemoteMessage(Map<String,String> data) or
// new RemoteMessage(data, new RemoteMessage.Notification(title, body)) and hands it to the
// messaging service (see FirebaseMessagingService).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = notification;
    }

    /** The data payload (never null, possibly empty). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null if the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
