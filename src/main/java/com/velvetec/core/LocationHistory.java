package com.velvetec.core;

import java.util.ArrayList;

/**
 * The samples one provider delivered during a scan, oldest first.
 */
public class LocationHistory extends ArrayList<LocationSample> {
    private final String provider;

    public LocationHistory(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public LocationSample getLatest() {
        // Null when empty; otherwise the sample added last.
        return isEmpty() ? null : get(size() - 1);
    }

    /** The most accurate sample; of equally accurate ones, the earliest. */
    public LocationSample getBestSample() {
        LocationSample best = null;
        for (LocationSample sample : this) {
            // Every sample needs a location or this throws; an empty history gives null.
            if (best == null || sample.getLocation().getAccuracy() < best.getLocation().getAccuracy()) {
                best = sample;
            }
        }
        return best;
    }
}
