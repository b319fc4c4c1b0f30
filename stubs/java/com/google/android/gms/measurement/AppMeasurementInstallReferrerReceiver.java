// Stand-in for Google Analytics' install-referrer receiver (no Google Play services here): it only
// keeps the last install referrer it was handed, so a run or a test can see that the app passed the
// INSTALL_REFERRER broadcast on. Hook: AppMeasurementInstallReferrerReceiver.getLastReferrer().
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {

    private static volatile String lastReferrer;
    private static volatile Intent lastIntent;

    /** Keeps the intent and its "referrer" extra. */
    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
        lastReferrer = intent == null ? null : intent.getStringExtra("referrer");
    }

    /** The "referrer" extra of the last broadcast received, or null. */
    public static String getLastReferrer() {
        return lastReferrer;
    }

    /** The last broadcast intent received, or null. */
    public static Intent getLastIntent() {
        return lastIntent;
    }
}
