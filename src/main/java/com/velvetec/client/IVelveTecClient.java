package com.velvetec.client;

/**
 * The geolocation client as the app sees it.
 */
public interface IVelveTecClient {
    /**
     * requestGeolocation reports both types as disabled when the device location switch is off.
     */
    enum LocationServiceType {
        GPS, NETWORK
    }
}
