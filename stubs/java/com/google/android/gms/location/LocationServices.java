// Stand-in for Google Play services' LocationServices (no Google Play services here): a fused
// location provider whose location is the one the run sets. There is no GPS or network fix.
//
// Hook for a run or a test: LocationServices.setMockLocation(android.location.Location location).
// A listener registered with FusedLocationApi.requestLocationUpdates gets the mock location once,
// posted to the main looper; setting a (new) mock location later delivers it once to every listener
// still registered. With no mock location set (or null) nothing is delivered. Nothing repeats at
// the request's interval, so the main looper can be run until idle. LocationServices.reset()
// clears the mock location and all registered listeners.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new MockFusedLocationProvider();

    private static final Object lock = new Object();
    private static Location mockLocation;
    private static final List<LocationListener> listeners = new ArrayList<LocationListener>();

    private LocationServices() {
    }

    /** Sets the device location (null: no location); registered listeners receive it. */
    public static void setMockLocation(Location location) {
        List<LocationListener> targets;
        synchronized (lock) {
            mockLocation = location;
            targets = new ArrayList<LocationListener>(listeners);
        }
        if (location != null) {
            for (LocationListener listener : targets) deliver(listener, location);
        }
    }

    /** No mock location and no registered listeners (for a fresh start between tests). */
    public static void reset() {
        synchronized (lock) {
            mockLocation = null;
            listeners.clear();
        }
    }

    /** The location set with setMockLocation, or null. */
    public static Location getMockLocation() {
        synchronized (lock) {
            return mockLocation;
        }
    }

    /** The number of listeners still registered (a test can check that they were removed). */
    public static int getRegisteredListenerCount() {
        synchronized (lock) {
            return listeners.size();
        }
    }

    private static void deliver(final LocationListener listener, final Location location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (lock) {
                    registered = listeners.contains(listener);
                }
                // A listener removed in the meantime gets nothing, as with the real provider.
                if (registered) listener.onLocationChanged(new Location(location));
            }
        });
    }

    private static final class MockFusedLocationProvider implements FusedLocationProviderApi {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (listener == null) throw new NullPointerException("listener must not be null");
            Location location;
            synchronized (lock) {
                if (!listeners.contains(listener)) listeners.add(listener);
                location = mockLocation;
            }
            if (location != null) deliver(listener, location);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // The app may remove a listener that was never registered (null): nothing to do then.
            synchronized (lock) {
                listeners.remove(listener);
            }
        }
    }
}
