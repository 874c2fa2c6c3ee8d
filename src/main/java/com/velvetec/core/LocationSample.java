package com.velvetec.core;

import android.location.Location;

/**
 * One fix from a provider during a scan, with its age in ms from the moment updates were
 * requested. Samples of the external provider also keep the request, the reply and its error code.
 */
public class LocationSample {
    private final Location location;
    private final long timestamp;
    private final String request;
    private final String response;
    private final int errorCode;
    /**
     * False until setActiveProvider is called.
     */
    private boolean activeProvider;

    public LocationSample(Location location, long ageMs) {
        this(location, ageMs, null, null, 0);
    }

    public LocationSample(Location location, long ageMs, String request, String response, int errorCode) {
        this.location = location;
        // Holds the age in ms, not a wall-clock time.
        this.timestamp = ageMs;
        this.request = request;
        this.response = response;
        this.errorCode = errorCode;
    }

    public void setActiveProvider(boolean activeProvider) {
        this.activeProvider = activeProvider;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Throws when the sample has no location.
     */
    public String getProvider() {
        return location.getProvider();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the same value as getErrorCode.
     */
    public int getResponseCode() {
        return errorCode;
    }

    /** A sample with a fix and no error code can go into the request as a position. */
    public boolean isUsable() {
        return location != null && errorCode == 0;
    }
}
