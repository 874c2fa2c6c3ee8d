package com.velvetec.geofence;

import java.util.Map;

/**
 * Common view of the GNSS and legacy GPS listeners returned by ProviderFactory.create.
 */
public interface ProviderHandle {
    LastFix getLastFix();

    void reset();

    Map<Integer, SatelliteInfo> getSatellites();

    /** Called when a scan stops; the listeners keep nothing that needs freeing. */
    default void release() {
    }
}
