/*
 * Requests a cellular network that has internet capability and runs the fetch over it, relying on
 * requestNetwork's own 5000 ms timeout to report failure. When the platform offers a network, a
 * CellularFetchTask bound to that network and to this callback reads the URL, and the task
 * unregisters the callback once it finishes. A missing ConnectivityManager or a timed-out request
 * sends status 203 through sendNoNetwork.
 */
package com.velvetec.trueip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Class to execute a trueIp request over cellular network on api level 26 or later, which have timeout on requestNetwork.
 */
public class CellularRequest extends TrueIpCellularRequest {

    @Override
    protected void executeRequest(){
        // With no stored context nothing is requested and no result ever reaches the handler.
        if(AppContext.getContext() != null) {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            // Get ConnectivityManager
            final ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null) {
                // This overload calls onUnavailable when no matching network appears within 5000
                // ms.
                connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // Passing this callback lets the task unregister it after the fetch, which
                        // releases the cellular network.
                        CellularFetchTask fetchTask = new CellularFetchTask(connectivityManager, this);
                        fetchTask.execute(network);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        sendNoNetwork();
                    }
                }, 5000);
            } else {
                sendNoNetwork();
            }
        }
    }
}
