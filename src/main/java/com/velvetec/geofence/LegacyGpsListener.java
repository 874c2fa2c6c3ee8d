package com.velvetec.geofence;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.velvetec.trueip.AppContext;

import java.util.Map;

/**
 * GpsStatus-based counterpart of GnssSatelliteListener, used where GnssStatus is not supported.
 */
public class LegacyGpsListener implements GpsStatus.Listener, ProviderHandle, GpsStatus.NmeaListener {
    private ProviderFactory tracker = new ProviderFactory() {
        @Override
        void onSatelliteStatus(LocationManager manager, GnssStatus status, int event) {
            if (!hasFirstFix) {
                // Passing the previous GpsStatus lets the manager refill it. The manager must be
                // non-null, and onGpsStatusChanged always supplies one.
                gpsStatus = manager.getGpsStatus(gpsStatus);
                timeToFirstFix = gpsStatus.getTimeToFirstFix();
                int count = 0;
                // Null entries still count toward the total but are not stored; entries are keyed
                // by PRN.
                for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                    count++;
                    if (satellite != null) {
                        satellites.put(satellite.getPrn(), new SatelliteInfo(satellite));
                    }
                }
                onSatellitesCounted(count);
            }
        }

        @Override
        void onFirstFix(LocationManager manager, int event, int extra) {
            // The extra argument is ignored and the time to first fix is read from GpsStatus,
            // which is why -1 is passed below.
            gpsStatus = manager.getGpsStatus(gpsStatus);
            super.onFirstFix(manager, event, gpsStatus.getTimeToFirstFix());
        }
    };

    @Override
    public LastFix getLastFix() {
        return tracker.getLastFix();
    }

    @Override
    public void reset() {
        tracker.reset();
    }

    @Override
    public Map<Integer, SatelliteInfo> getSatellites() {
        return tracker.getSatellites();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        LocationManager manager = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
        // Events other than these four are ignored.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                tracker.onFirstFix(manager, event, -1);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                tracker.onSatelliteStatus(manager, null, event);
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                tracker.onSessionStarted(manager, event);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                tracker.onSessionStopped(manager, event);
                break;
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        tracker.onNmeaSentence(nmea, timestamp);
    }
}
