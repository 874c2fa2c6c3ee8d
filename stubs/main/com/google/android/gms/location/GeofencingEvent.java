// Stand-in for Google Play services' geofencing API (the Play services app is absent here): reads
// the transition that GeofencingClient put into the broadcast intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(int transition, List<String> ids) {
        this.transition = transition;
        for (String id : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), ids != null ? ids : new ArrayList<String>());
    }

    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
