// Stand-in for Google Play services' GoogleApiAvailability (no Google Play services here): decides
// which Play-services errors the user could fix and shows a plain AlertDialog for them. Reached
// only when ProviderInstaller is made to fail (ProviderInstaller.setInstallErrorCode).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Missing, out-of-date or disabled Google Play services can be fixed by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog explaining the error. Its button starts (for requestCode) a view of the Google Play
     * services store page; cancelling it calls cancelListener. Null if the error is not resolvable.
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) return null;
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(messageFor(errorCode))
                .setPositiveButton(buttonFor(errorCode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms"));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }

    /** Shows getErrorDialog's dialog; false if the error is not resolvable. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = getErrorDialog(activity, errorCode, requestCode, cancelListener);
        if (dialog == null) return false;
        dialog.show();
        return true;
    }

    private static String messageFor(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "This app needs Google Play services, which is missing from your phone.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app won't run unless you update Google Play services.";
            default:
                return "This app won't work unless you enable Google Play services.";
        }
    }

    private static String buttonFor(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "Install";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "Update";
            default:
                return "Enable";
        }
    }
}
