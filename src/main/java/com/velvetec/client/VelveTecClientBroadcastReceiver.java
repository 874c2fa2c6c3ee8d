package com.velvetec.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvetec.geofence.GeofenceManager;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions GeofenceManager registered and records them. Leaving the area
 * around the device makes GeofenceManager pick the nearest regions again.
 */
public class VelveTecClientBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on every broadcast, since no VelveTecClient need have been created before this runs.
        AppContext.setContext(context);
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            Logger.warn("Regions monitoring - no geofencing event in the intent");
            return;
        }
        GeofenceManager manager = GeofenceManager.getInstance();
        // Only enter and exit transitions are handled; any other transition is ignored.
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            manager.onGeofencesEntered(event.getTriggeringGeofences());
        } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            manager.onGeofencesExited(event.getTriggeringGeofences());
            // Any exited fence whose id ends in _MONITORING_AREA_ID resets the manager, after the
            // exit itself is recorded; several such fences reset it several times.
            for (Geofence geofence : event.getTriggeringGeofences()) {
                if (geofence.getRequestId().endsWith("_MONITORING_AREA_ID")) {
                    manager.reset();
                }
            }
        }
    }
}
