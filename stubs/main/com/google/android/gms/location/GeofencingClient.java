// Stand-in for Google Play services' GeofencingClient (the Play services app is absent here): it
// watches Android's own LocationManager fixes and sends the PendingIntent on each enter or exit of
// a registered circle.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofencingClient {
    private static final List<Geofence.Circle> circles = new ArrayList<>();
    private static final Set<String> inside = new HashSet<>();
    private static PendingIntent target;
    private static android.location.LocationListener watcher;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (circles) {
            target = pendingIntent;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location now = FusedLocationSource.lastLocation(context);
            List<String> entered = new ArrayList<>();
            for (Geofence g : request.geofences) {
                Geofence.Circle c = (Geofence.Circle) g;
                circles.add(c);
                if (now != null && c.contains(now)) {
                    inside.add(c.requestId);
                    if (request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER
                            && (c.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        entered.add(c.requestId);
                    }
                }
            }
            if (watcher == null) {
                watcher = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        check(location);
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
                lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, watcher, Looper.getMainLooper());
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (circles) {
            circles.clear();
            inside.clear();
            if (watcher != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(watcher);
                watcher = null;
            }
        }
        return Task.forResult(null);
    }

    private void check(Location location) {
        synchronized (circles) {
            List<String> entered = new ArrayList<>();
            List<String> exited = new ArrayList<>();
            for (Geofence.Circle c : circles) {
                boolean in = c.contains(location);
                if (in && inside.add(c.requestId) && (c.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(c.requestId);
                } else if (!in && inside.remove(c.requestId) && (c.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(c.requestId);
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private void send(int transition, List<String> ids) {
        if (ids.isEmpty() || target == null) {
            return;
        }
        Intent fill = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, new ArrayList<>(ids));
        try {
            target.send(context, 0, fill);
        } catch (PendingIntent.CanceledException ignored) {
            // a cancelled target gets no more transitions
        }
    }
}
