// Stand-in for Firebase's InstanceIdResult (no Firebase here): the instance id and messaging token
// handed out by FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
