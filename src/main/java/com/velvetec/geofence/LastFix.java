package com.velvetec.geofence;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.velvetec.trueip.AndroidVersion;

/**
 * Location for the GPS provider that also carries NMEA fix quality and UTC time.
 */
public class LastFix extends Location {
    private int fixQuality = 0;
    private float utc = 0.0F;
    private boolean timeAdjusted = false;

    /**
     * Starts all zero with fix quality 0, so applyCurrentTime leaves it unstamped until a sentence
     * sets a positive quality.
     */
    public LastFix() {
        this(0D, 0D, 0D, 0F, 0F, 0F, 0, 0, 0F, 0);
    }

    public LastFix(double latitude, double longitude, double altitude, float accuracy, float bearing, float speed, long time, long elapsedTimeNanos, float utc, int fixQuality) {
        super(LocationManager.GPS_PROVIDER);
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
        setAccuracy(accuracy);
        setBearing(bearing);
        setSpeed(speed);
        setTime(time);
        // Elapsed realtime is set only where the platform supports it.
        if (AndroidVersion.supportsElapsedRealtimeNanos()) {
            setElapsedRealtimeNanos(elapsedTimeNanos);
        }
        this.utc = utc;
        this.fixQuality = fixQuality;
        this.timeAdjusted = false;
        setExtras(new Bundle());
    }

    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    public boolean isTimeAdjusted() {
        return timeAdjusted;
    }

    /**
     * Stamps wall-clock and elapsed-realtime time once, when fix quality becomes positive. Later
     * sentences keep that time while quality stays positive. Quality 0 clears the flag, so the
     * next good fix is stamped again.
     */
    public void applyCurrentTime() {
        if (fixQuality > 0) {
            if (!timeAdjusted) {
                try {
                    setTime(System.currentTimeMillis());
                } catch (Exception e) {
                }

                try {
                    if (AndroidVersion.supportsElapsedRealtimeNanos()) {
                        setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                } catch (Exception e) {
                }
            }
            timeAdjusted = true;
            return;
        }
        timeAdjusted = false;
    }

    /** The NMEA UTC time field (hhmmss.ss) the parser stores here; 0 until a sentence set it. */
    public float getUtc() {
        return utc;
    }

    public boolean isFix() {
        return fixQuality > 0;
    }

    public void setUtc(float utc) {
        this.utc = utc;
    }
}
