// Stand-in for Firebase's FirebaseInstanceIdService (no Firebase here): a Service whose
// onTokenRefresh() the app overrides. The token never changes by itself here; to simulate a
// refresh, a run or test starts the service with an intent of action ACTION_TOKEN_REFRESH
// ("com.google.firebase.INSTANCE_ID_EVENT"), or calls onTokenRefresh() on the service directly
// (e.g. one built with Robolectric.buildService).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Called when the messaging token may have changed. */
    public void onTokenRefresh() {
    }

    /** An ACTION_TOKEN_REFRESH intent leads to onTokenRefresh() on the calling (main) thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
