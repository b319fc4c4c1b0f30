// Stand-in for the Branch SDK's InstallListener (io.branch.referral.InstallListener).
// InstallReferrerReceiver hands it the INSTALL_REFERRER broadcast; the "referrer" extra is kept
// (static field + shared preferences) so Branch.getFirstReferringParams() can report it.
// Local stub, no network.
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallListener extends BroadcastReceiver {
    static final String PREFS = "io.branch.referral.stub";
    static final String KEY_REFERRER = "install_referrer";

    private static String installReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        synchronized (InstallListener.class) {
            installReferrer = referrer;
        }
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, referrer).apply();
        }
    }

    /** Test hook: the last referrer handed in (in this process), or null. */
    public static synchronized String getInstallReferrer() {
        return installReferrer;
    }

    /** Test hook: forgets the referrer kept in memory (statics survive between Robolectric tests). */
    public static synchronized void clearInstallReferrer() {
        installReferrer = null;
    }
}
