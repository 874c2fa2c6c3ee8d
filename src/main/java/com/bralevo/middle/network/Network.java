package com.bralevo.middle.network;

import com.bralevo.unified.network.NCNetworkManager;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * The app's connection to the gateway.
 */
public interface Network {
    NCNetworkManager getNetworkManager();

    /**
     * Its getters read the current environment config on every call.
     */
    NetworkConfiguration getNetworkConfiguration();

    /**
     * Reads the manager's current state and never starts a connection.
     */
    boolean isConnected();

    /**
     * Completes at once when connected; otherwise connects first.
     */
    Completable checkNetworkConnection();

    /**
     * Drops the connection and opens a new one; the handlers then subscribe again.
     */
    Completable forceReconnect();

    /** The gateway address, each time a connection opens. */
    Observable<String> getConnectEventObservable();

    /** The gateway address, after each forced reconnect. */
    Observable<String> getReSubscribeEventObservable();

    /** The gateway address, each time an open connection is lost. */
    Observable<String> getReconnectObservable();
}
