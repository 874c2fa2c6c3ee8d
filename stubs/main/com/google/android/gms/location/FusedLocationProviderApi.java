// Stand-in for Google Play services' FusedLocationApi (the Play services app is absent here): only
// the members the app calls, computed from Android's own LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationSource.lastLocation(client.getContext());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        FusedLocationSource.request(client.getContext(), listener, request, listener::onLocationChanged, Looper.myLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocationSource.remove(client.getContext(), listener);
    }
}
