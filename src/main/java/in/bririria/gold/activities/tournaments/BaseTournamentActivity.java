/*
 * Runs a location check before tournament play, starting from a prompt that shows the country
 * found from the user's IP. Allowing the prompt requests fine-location permission, or goes
 * straight to tracking if it is already granted, and the permission result either tracks or
 * reopens the same prompt. Tracking first requires GPS to be on, then uses LocationTracker to get
 * an Address. The address is flagged if its country is not India or its state is in the
 * remote-config banned list. Unflagged addresses are posted to the server, and a result dialog is
 * shown either way. The dialog field is shared by showDialog and cancelDialog so the progress
 * dialog can be closed from the tracker callbacks.
 */
package in.bririria.gold.activities.tournaments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.user.Address;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.VerifyLocationDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocationTracker;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

public class BaseTournamentActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the application context; trackLocation reads remoteConfig and
     * briririaAuth from it, so it is null until onCreate has run.
     */
    BriririaApplication application;
    /**
     * Holds the progress dialog most recently opened by showDialog; cancelDialog dismisses it and
     * sets it back to null.
     */
    CustomDialog dialog;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult compares against it to
     * recognise the location request.
     */
    private int MY_PERMISSIONS_REQUEST_LOCATION = 286;
    /**
     * Stored by onLocationRestricted so that a denied permission can reopen the prompt with the
     * same IP-derived country.
     */
    private String identifiedLocationFromIP;
    private String TAG = "BaseTournamentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (BriririaApplication) getApplicationContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for any other request code are ignored here.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission granted
                trackLocation();
            } else {
                // permission denied
                onLocationRestricted(identifiedLocationFromIP);
            }
        }
    }

    /**
     * Package-private entry point of the check, which records the country and opens the prompt.
     * For countryFromIp "Nepal" the replaceable text reads "Nepal (Identified by IP)".
     */
    void onLocationRestricted(String countryFromIp) {
        this.identifiedLocationFromIP = countryFromIp;
        new VerifyLocationDialog(this)
                .setTitleText(getResources().getString(R.string.location_check_t1))
                .setContentText(getResources().getString(R.string.location_check_m1))
                .setReplaceableString(countryFromIp + " (Identified by IP)")
                .setCancelButton(getResources().getString(R.string.deny), new VerifyLocationDialog.Callback() {
                    @Override
                    public void onClick(VerifyLocationDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmButton(getResources().getString(R.string.allow), new VerifyLocationDialog.Callback() {
                    @Override
                    public void onClick(VerifyLocationDialog dialog) {
                        // Permission is checked at click time, not when the prompt opened. When it
                        // is missing, the answer arrives later in onRequestPermissionsResult, and
                        // the prompt is dismissed in both branches.
                        if (ActivityCompat.checkSelfPermission(BaseTournamentActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // permission is not granted, asking the permission to user
                            ActivityCompat.requestPermissions(BaseTournamentActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            dialog.dismiss();
                        } else {
                            // Permission already granted
                            dialog.dismiss();
                            trackLocation();
                        }
                    }
                })
                .openDialog();
    }

    /**
     * Only the GPS provider is tested, so network-only location still counts as off. Nothing here
     * re-runs tracking when the user comes back from the settings screen.
     */
    private void trackLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            CustomDialog customDialog = new CustomDialog(this, CustomDialog.NORMAL_TYPE)
                    .setTitle(getString(R.string.enable_gps_title))
                    .setContentText(getString(R.string.enable_gps_msg))
                    .setConfirmButton(getResources().getString(R.string.enable), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
            // With the dialog not cancelable and only a confirm button set, the user can leave it
            // only through Enable, which opens the system location settings.
            customDialog.setCancelable(false);
            customDialog.show();
        } else {
            // The tracker is not kept in a field. Its callbacks drive the rest: onConnected opens
            // the progress dialog and asks for a location, then gotLocation or onError closes it.
            LocationTracker locationTracker = new LocationTracker(this, new LocationTracker.Callback() {
                @Override
                public void onConnected(LocationTracker tc) {
                    showDialog(getString(R.string.getting_location));
                    tc.getLocation(BaseTournamentActivity.this);
                }

                @Override
                public void gotLocation(final LocationTracker tc, Address address) {
                    cancelDialog();
                    // The flag starts false and the shown text starts as the state. A country
                    // other than "india" (any case) sets the flag and shows the country instead. A
                    // matching state sets the flag but keeps the state as the shown text.
                    boolean bannedAddressDetected = false;
                    String identifiedAddress = address.getState();
                    Log.d(TAG, "gotLocation: " + address.getState());
                    // Clear all information
                    tc.clearAllReferences();

                    // Check if the state matches to state list on Remote Config
                    if (!address.getCountry().toLowerCase().equals("india")) {
                        bannedAddressDetected = true;
                        identifiedAddress = address.getCountry();
                    }

                    // State names are compared case-insensitively, so "kerala" matches "Kerala",
                    // and the first match ends the loop.
                    for (String s : application.remoteConfig.bannedStates) {
                        if ((address.getState().toLowerCase().equals(s.toLowerCase()))) {
                            bannedAddressDetected = true;
                            break;
                        }
                    }

                    // Only an unflagged address is posted. In the reply, only
                    // ERROR_GOOGLE_SIGN_IN_REQUIRED is acted on, by restarting the app; success
                    // and other errors change nothing.
                    if (!bannedAddressDetected) {
                        application.briririaAuth.makeRequest(BaseTournamentActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAddAddressesUrl(), address)
                                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                                    @Override
                                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                                        if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                            Functions.restartApp(BaseTournamentActivity.this);
                                        } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                            // Do nothing
                                        } else {
                                            // Do nothing
                                        }
                                    }
                                }).start();
                    }

                    // The result dialog opens right away without waiting for the post. The flag
                    // picks the t2/m2 strings for a flagged place and t3/m3 otherwise.
                    new VerifyLocationDialog(BaseTournamentActivity.this)
                            .setTitleText(getResources().getString(bannedAddressDetected ? R.string.location_check_t2 :
                                    R.string.location_check_t3))
                            .setContentText(getResources().getString(bannedAddressDetected ? R.string.location_check_m2 :
                                    R.string.location_check_m3))
                            .setReplaceableString(identifiedAddress + " (Identified by GPS)")
                            .setConfirmButton(getResources().getString(R.string.ok), new VerifyLocationDialog.Callback() {
                                        @Override
                                        public void onClick(VerifyLocationDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }
                            ).openDialog();

                }

                @Override
                public void onError(LocationTracker tc, String error) {
                    // The progress dialog opened in onConnected is closed first, then the
                    // tracker's error text is shown as a long toast.
                    cancelDialog();
                    Toast.makeText(BaseTournamentActivity.this, error, Toast.LENGTH_LONG).show();
                    tc.clearAllReferences();
                }
            });
        }
    }

    /**
     * Dismisses only a dialog that is still showing and clears the reference, so calling this
     * twice is harmless. If dismissing throws, the exception is swallowed and the activity backs
     * out through onBackPressed.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ignored) {
            onBackPressed();
        }
    }

    /**
     * A non-cancelable progress dialog, so the user cannot close it while the location lookup
     * runs; cancelDialog is the way to close it.
     */
    void showDialog(String text) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(text);
        dialog.setCancelable(false);
        dialog.show();
    }
}
