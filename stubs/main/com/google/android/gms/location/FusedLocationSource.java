// Stand-in for Google Play services' fused location provider (the Play services app is absent here):
// it fuses Android's own LocationManager providers. Fixes from "network" (and from "gps" unless
// the request asks for low power) are handed on as "fused" locations.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

final class FusedLocationSource {
    interface Sink {
        void onFix(Location fused);
    }

    private static final Map<Object, android.location.LocationListener> registered = new HashMap<>();

    static Location toFused(Location source) {
        if (source == null) {
            return null;
        }
        Location fused = new Location(source);
        fused.setProvider("fused");
        return fused;
    }

    static Location lastLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = lm.isProviderEnabled(provider) ? lm.getLastKnownLocation(provider) : null;
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return toFused(best);
    }

    static synchronized void request(Context context, Object key, LocationRequest request, final Sink sink, Looper looper) {
        remove(context, key);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sink.onFix(toFused(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0f, listener, looper);
        if (request.priority != LocationRequest.PRIORITY_LOW_POWER) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
        }
        registered.put(key, listener);
    }

    static synchronized void remove(Context context, Object key) {
        android.location.LocationListener listener = registered.remove(key);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    }
}
