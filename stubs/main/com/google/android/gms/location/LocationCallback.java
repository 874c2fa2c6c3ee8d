// Stand-in for Google Play services' location API (the Play services app is absent here): only the members the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
