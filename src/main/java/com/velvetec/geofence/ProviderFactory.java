package com.velvetec.geofence;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.velvetec.trueip.AndroidVersion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared fix and satellite state behind both listener types; subclasses supply only
 * onSatelliteStatus.
 */
abstract class ProviderFactory implements ProviderHandle {
    protected int timeToFirstFix = -1;
    protected GpsStatus gpsStatus = null;
    protected LastFix lastFix = null;
    protected boolean hasFirstFix = false;
    protected Map<Integer, SatelliteInfo> satellites = new LinkedHashMap<>();

    /**
     * Returns the GnssStatus-based listener where supported, otherwise the GpsStatus one.
     */
    static ProviderHandle create() {
        if (AndroidVersion.supportsGnssStatus()) {
            return new GnssSatelliteListener();
        }
        return new LegacyGpsListener();
    }

    @Override
    public LastFix getLastFix() {
        return lastFix;
    }

    /**
     * Clears only the parsed fix; satellites and hasFirstFix are kept.
     */
    @Override
    public void reset() {
        lastFix = null;
    }

    @Override
    public synchronized Map<Integer, SatelliteInfo> getSatellites() {
        return satellites;
    }

    abstract void onSatelliteStatus(LocationManager manager, GnssStatus status, int event);

    void onSessionStarted(LocationManager manager, int event) {
        timeToFirstFix = -1;
    }

    void onSessionStopped(LocationManager manager, int event) {
        timeToFirstFix = -1;
    }

    void onFirstFix(LocationManager manager, int event, int extra) {
        // Never cleared, so satellite collection stops for the life of this object after the first
        // fix.
        hasFirstFix = true;
        timeToFirstFix = extra;
    }

    protected void onSatellitesCounted(int count) {
        if (3 >= count) {
            int firstFixTime = timeToFirstFix;
        }
    }

    protected void onNmeaSentence(String sentence, long timestamp) {
        if (NmeaParser.isSupported(sentence)) {
            // Created on the first supported sentence, so getLastFix returns null until then.
            if (lastFix == null) {
                lastFix = new LastFix();
            }
            NmeaParser.parseSentence(sentence, lastFix);
        }
    }
}
