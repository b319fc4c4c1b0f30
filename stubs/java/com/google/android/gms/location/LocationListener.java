// Stand-in for the fused location provider's LocationListener (no Google Play services here): told
// each location that LocationServices.FusedLocationApi delivers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
