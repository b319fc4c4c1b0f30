// Stand-in for Google Play services' ProviderInstaller (no Google Play services here): there is no
// security provider to update, so installation succeeds. installIfNeededAsync reports
// onProviderInstalled on the main thread (posted to the main looper).
//
// Hook for a run or a test: ProviderInstaller.setInstallErrorCode(int errorCode) makes later
// installIfNeededAsync calls report onProviderInstallFailed(errorCode, null) instead, e.g.
// ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (user-resolvable: GoogleApiAvailability shows
// its dialog) or 8 (not resolvable); ConnectionResult.SUCCESS (0) restores success.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private static volatile int installErrorCode = 0;

    /** See the note at the top; 0 means installation succeeds. */
    public static void setInstallErrorCode(int errorCode) {
        installErrorCode = errorCode;
    }

    /** Nothing to install here. */
    public static void installIfNeeded(Context context) {
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        final int errorCode = installErrorCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    listener.onProviderInstalled();
                } else {
                    listener.onProviderInstallFailed(errorCode, null);
                }
            }
        });
    }
}
