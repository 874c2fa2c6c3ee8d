package com.velvetec.client;

import java.util.Map;

/**
 * What the scanners need from the client that runs them.
 */
public interface ClientCallbacks {
    /**
     * The listener that the scanners report geolocation results to.
     */
    VelveTecClientListener getGeolocationListener();

    /** Diagnostic values for the request (location_services, gp_version, gps, network, mode). */
    Map<String, String> getClientData();

    /** The event journal of the current geolocation. */
    Map<String, Map<String, Object>> getTimings();
}
