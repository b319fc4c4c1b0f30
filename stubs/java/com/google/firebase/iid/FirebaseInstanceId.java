// Stand-in for Firebase's FirebaseInstanceId (no Firebase here): an instance id and a messaging
// token made up at random once per process and stable after that. Nothing is registered anywhere,
// so no messages arrive by themselves; a run hands them to the messaging service (see
// FirebaseMessagingService). A test reads the values with getInstance().getId() / getToken().
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        this.id = randomBase64(random, 16);           // 22 characters
        this.token = id + ":" + randomBase64(random, 105); // 140 characters after the colon
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /** A completed task with the id and token. */
    public Task<InstanceIdResult> getInstanceId() {
        final String id = this.id;
        final String token = this.token;
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        };
        return Tasks.forResult(result);
    }

    private static String randomBase64(SecureRandom random, int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
