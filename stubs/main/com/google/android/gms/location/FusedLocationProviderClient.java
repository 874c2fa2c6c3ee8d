// Stand-in for Google Play services' FusedLocationProviderClient (the Play services app is absent
// here): only the members the app calls, computed from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        FusedLocationSource.request(context, callback, request,
                fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))), looper);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        FusedLocationSource.remove(context, callback);
        return Task.forResult(null);
    }
}
