/*
 * When Firebase reports a token refresh, reads the new registration token and instance id and
 * posts them together to the backend through the app's authenticated request helper. The upload is
 * skipped when the application holds no auth object.
 */
package in.bririria.gold.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.user.SetAndroidTokenRequest;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

/**
 * The cast below assumes the app's Application class is BriririaApplication.
 */
public class BriririaFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        BriririaApplication app = (BriririaApplication) getApplicationContext();

        // With no auth object there is no way to make an authenticated call, so the refreshed
        // token is not sent in this case.
        if (app.briririaAuth == null) {
            return;
        }

        // Both values come from the same FirebaseInstanceId singleton and travel in one request
        // body.
        String androidToken = FirebaseInstanceId.getInstance().getToken();
        String instanceId = FirebaseInstanceId.getInstance().getId();
        SetAndroidTokenRequest setAndroidTokenRequest = new SetAndroidTokenRequest(androidToken, instanceId);

        // The request is built, given its listener, and only then started.
        app.briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAndroidTokenUrl(), setAndroidTokenRequest)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {

                    }
                })
                .start();
    }
}
