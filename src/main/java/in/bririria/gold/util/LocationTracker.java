/*
 * Connects a GoogleApiClient to the location services API, requests fused location updates, and
 * reverse-geocodes each fix into city, state and country for a Callback. Connection failures, a
 * missing permission and geocoder I/O errors all reach the same onError. The expected order is:
 * construct the tracker, which starts connecting; wait for onConnected; call getLocation, since
 * location requests need a connected client; and call clearAllReferences to remove the listener
 * and disconnect.
 */
package in.bririria.gold.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    LocationRequest locationRequest;
    LocationListener locationListener;

    GoogleApiClient googleApiClient;

    Callback callback;

    /**
     * The context must be an Activity because it is cast before building the client. connect()
     * returns at once and reports later through onConnected or onConnectionFailed.
     */
    public LocationTracker(Context mContext, Callback callback) {
        this.callback = callback;
        googleApiClient = new GoogleApiClient.Builder((Activity) mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
    }

    /**
     * Asks for high-accuracy updates every 1000 ms. Without ACCESS_FINE_LOCATION it reports an
     * error and registers nothing. Updates continue until clearAllReferences removes the listener,
     * so gotLocation can fire many times.
     */
    public void getLocation(final Context context) {
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null)
                callback.onError(LocationTracker.this, "Fine Location Permission Not Granted");
            return;
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Locale.ENGLISH makes the geocoder return place names in English whatever the
                // device locale.
                Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                List<Address> addresses;

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                try {
                    // Only one result is asked for. A null or empty list produces neither
                    // gotLocation nor onError for that fix.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        String city = addresses.get(0).getLocality();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();

                        // The app's own Address model gets the three name parts together with the
                        // full platform Address.
                        in.bririria.gold.data.models.user.Address userLocation = new in.bririria.gold.data.models.user.Address(city, state, country, addresses.get(0));
                        if (callback != null)
                            callback.gotLocation(LocationTracker.this, userLocation);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onError(LocationTracker.this, e.getMessage());
                }
            }
        };

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
    }

    /**
     * Each step checks for null first, so this can run before getLocation or more than once.
     */
    public void clearAllReferences() {
        if (locationListener != null)
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);

        if (googleApiClient != null)
            googleApiClient.disconnect();

        locationListener = null;
        locationRequest = null;
        googleApiClient = null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (callback != null)
            callback.onConnected(LocationTracker.this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (callback != null)
            callback.onError(LocationTracker.this, "Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (callback != null)
            callback.onError(LocationTracker.this, connectionResult.getErrorMessage());
    }

    /**
     * Replaces the callback; null stops all deliveries, since every dispatch in this class checks
     * it first.
     */
    public LocationTracker setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * onError gets a text message for permission, connection and geocoder failures alike.
     */
    public interface Callback {
        void gotLocation(LocationTracker locationTracker, in.bririria.gold.data.models.user.Address location);
        void onConnected(LocationTracker locationTracker);
        void onError(LocationTracker locationTracker, String errorMessage);
    }
}
