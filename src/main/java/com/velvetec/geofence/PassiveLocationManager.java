package com.velvetec.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.FileStorage;
import com.velvetec.trueip.Logger;

/**
 * Receives fixes from the passive provider, which delivers fixes already obtained for other
 * requesters, and saves each one to "significant_locations".
 */
public class PassiveLocationManager {

    private LocationManager locationManager;
    private PassiveLocationListener listener;

    private class PassiveLocationListener implements LocationListener {
        PassiveLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            Logger.debug("PassiveLocationManager", "PLM-onLocationChanged: " + location);
            FileStorage.save(AppContext.getContext(), "significant_locations", new String[]{DeviceInfo.formatLocation(location, System.currentTimeMillis())});
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.debug("PassiveLocationManager", "PLM-onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.debug("PassiveLocationManager", "PLM-onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.debug("PassiveLocationManager", "PLM-onStatusChanged: " + status);
        }
    }

    /**
     * The LocationManager is fetched only on the first call that finds background location
     * permission; later calls only re-check the permission. requestUpdates does nothing until this
     * has returned true once.
     */
    public boolean canStart() {
        Context context = AppContext.getContext();
        if (locationManager == null) {
            if (DeviceInfo.hasBackgroundLocationPermission(context)) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return true;
            } else {
                Logger.debug("PassiveLocationManager", "PLM-Permission is not granted");
                return false;
            }
        }
        return DeviceInfo.hasBackgroundLocationPermission(context);
    }

    /**
     * Updates arrive at most every 1000 ms and 10 m of movement. Each call makes a new listener,
     * and only the latest one is kept for removeUpdates.
     */
    public void requestUpdates() {
        if (locationManager != null) {
            listener = new PassiveLocationListener();
            try {
                locationManager.requestLocationUpdates("passive", 1000L, 10.0f, listener);
            } catch (SecurityException se) {
                Logger.logException(se, "PLM-Fail to request location update. Details: {0}", new Object[]{se.getMessage()});
            } catch (IllegalArgumentException ia) {
                Logger.logException(ia, "PLM-Passive provider does not exist. Details: {0}", new Object[]{ia.getMessage()});
            }
        }
    }

    /**
     * Any exception, including one for a listener that was never registered, is logged and not
     * thrown.
     */
    public void removeUpdates() {
        if (locationManager != null) {
            try {
                Logger.debug("PassiveLocationManager", "PLM-Remove updates passive location");
                locationManager.removeUpdates(listener);
            } catch (Exception se) {
                Logger.logException(se, "PLM-Fail to remove location listeners. Details: {0}", new Object[]{se.getMessage()});
            }
        }
    }
}
