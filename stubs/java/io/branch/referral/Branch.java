// Stand-in for the Branch SDK's Branch class (io.branch.referral.Branch). Plain local stub with
// no network: sessions finish at once with no Branch link, identity is only remembered, and the
// first referring params come only from a referrer handed to InstallListener.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final String TAG = "BranchStub";
    private static Branch instance;
    private static boolean logging;

    private Context appContext;
    private String identity;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        Branch branch = getInstance();
        if (context != null) {
            branch.appContext = context.getApplicationContext();
        }
        return branch;
    }

    public static void enableLogging() {
        logging = true;
    }

    /** Finishes the session on the main looper with no Branch link clicked and no error. */
    public boolean initSession(final BranchReferralInitListener listener, Uri data, Activity activity) {
        if (activity != null && appContext == null) {
            appContext = activity.getApplicationContext();
        }
        final JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", false);
            if (data != null) {
                params.put("+non_branch_link", data.toString());
            }
        } catch (JSONException ignored) {
        }
        log("initSession " + data);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitFinished(params, null);
                }
            });
        }
        return true;
    }

    public void setIdentity(String userIdentity) {
        identity = userIdentity;
        log("setIdentity " + userIdentity);
    }

    /** Test hook: the identity last set (null after logout). */
    public String getIdentity() {
        return identity;
    }

    public void logout() {
        identity = null;
        log("logout");
    }

    /**
     * Empty unless a referrer was handed to InstallListener. Then: "+install_referrer" = the raw
     * referrer, and utm_source / utm_medium / utm_campaign from it as "~channel" / "~feature" /
     * "~campaign" (the keys HomeActivity reads).
     */
    public JSONObject getFirstReferringParams() {
        JSONObject params = new JSONObject();
        String referrer = InstallListener.getInstallReferrer();
        if (referrer == null && appContext != null) {
            referrer = appContext.getSharedPreferences(InstallListener.PREFS, Context.MODE_PRIVATE)
                    .getString(InstallListener.KEY_REFERRER, null);
        }
        if (referrer == null || referrer.isEmpty()) {
            return params;
        }
        try {
            params.put("+install_referrer", referrer);
            Uri uri = Uri.parse("http://referrer/?" + referrer);
            putIfPresent(params, "~channel", uri.getQueryParameter("utm_source"));
            putIfPresent(params, "~feature", uri.getQueryParameter("utm_medium"));
            putIfPresent(params, "~campaign", uri.getQueryParameter("utm_campaign"));
        } catch (Exception e) {
            log("bad referrer " + referrer);
        }
        return params;
    }

    private static void putIfPresent(JSONObject params, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }

    static void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
