/*
 * Requests a cellular network with internet capability and emulates a 5000 ms timeout by posting a
 * Runnable to a Handler. The callback and the timeout share the mainHandler and timeoutRunnable
 * fields. If onAvailable fires first, it starts a CellularFetchTask on that network and removes
 * the pending timeout. If the timeout fires first, it unregisters the callback and sends status
 * 203, so a network that arrives later does not start a fetch.
 */
package com.velvetec.trueip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

/**
 * Class to execute a trueIp request over cellular network on api level less than 26, which don't have timeout on requestNetwork.
 */
public class TimedCellularRequest extends TrueIpCellularRequest {

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that creates the
     * request, so the timeout runs on that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Holds the timeout of the latest executeRequest call, including a retry, so onAvailable
     * cancels only the timeout that is still pending.
     */
    private Runnable timeoutRunnable;

    @Override
    protected void executeRequest(){
        if(AppContext.getContext() != null) {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            final ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    CellularFetchTask fetchTask = new CellularFetchTask(connectivityManager, this);
                    fetchTask.execute(network);
                    // Cancelling here stops the timeout from unregistering the callback and
                    // sending 203 while the fetch is running.
                    if (mainHandler != null && timeoutRunnable != null) {
                        mainHandler.removeCallbacks(timeoutRunnable);
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    sendNoNetwork();
                }
            };

            // The timeout is built before requestNetwork is called, so it already exists when
            // onAvailable first checks it.
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Unregistering drops the pending request, so a network that arrives late
                    // cannot start a fetch after 203 has been sent.
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    sendNoNetwork();
                }
            };

            if(connectivityManager != null) {
                // The callback is unregistered when the fetch is done or the timeout fires.
                connectivityManager.requestNetwork(builder.build(), networkCallback);
                if (mainHandler != null) {
                    // The 5000 ms delay matches the timeout that CellularRequest passes to
                    // requestNetwork.
                    mainHandler.postDelayed(timeoutRunnable, 5000);
                }
            } else {
                sendNoNetwork();
            }
        }
    }
}
