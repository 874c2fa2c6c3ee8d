package com.velvetec.client;

/**
 * Receives the outcome of VelveTecClient.requestGeolocation: a geopacket or an error.
 */
public interface VelveTecClientListener {
    /**
     * Called only after the engine reported no error; geopacket may be null.
     */
    void onGeolocationAvailable(String geopacket);

    void onGeolocationFailed(Error error, String message);
}
