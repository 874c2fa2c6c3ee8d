package com.velvetec.geofence;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import com.velvetec.trueip.AppContext;

import java.util.Map;

/**
 * Feeds GnssStatus and NMEA callbacks into a shared ProviderFactory. ProviderFactory.create uses
 * it where GnssStatus is supported.
 */
public class GnssSatelliteListener extends GnssStatus.Callback implements ProviderHandle, OnNmeaMessageListener {
    private ProviderFactory tracker = new ProviderFactory() {
        @Override
        void onSatelliteStatus(LocationManager manager, GnssStatus status, int event) {
            // Satellites are collected only until the first fix; after that, status updates are
            // ignored. Entries are keyed by svid alone, so the same svid in two constellations
            // keeps only the later one. Entries are never removed.
            if (!hasFirstFix && status != null) {
                int count = status.getSatelliteCount();
                for (int i = 0; i < count; i++) {
                    // A failure on one index skips only that satellite.
                    try {
                        SatelliteInfo si = new SatelliteInfo(status.getSvid(i), status.getAzimuthDegrees(i), status.getElevationDegrees(i), status.usedInFix(i), status.hasAlmanacData(i), status.hasEphemerisData(i), status.getCn0DbHz(i), status.getConstellationType(i));
                        satellites.put(status.getSvid(i), si);
                    } catch (Exception e) {
                        // noop
                    }
                }
                onSatellitesCounted(count);
            }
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
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
        // The manager is null here; the base onFirstFix does not use it.
        tracker.onFirstFix(null, GpsStatus.GPS_EVENT_FIRST_FIX, ttffMillis);
    }

    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
        tracker.onNmeaSentence(nmea, timestamp);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        tracker.onSatelliteStatus((LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE), status, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    @Override
    public void onStarted() {
        super.onStarted();
        // Start and stop only clear timeToFirstFix.
        tracker.onSessionStarted(null, GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        tracker.onSessionStopped(null, GpsStatus.GPS_EVENT_STOPPED);
    }
}
