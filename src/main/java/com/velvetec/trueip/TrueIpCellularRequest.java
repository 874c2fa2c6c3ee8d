package com.velvetec.trueip;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to execute a trueIp request over cellular network.
 */
public abstract class TrueIpCellularRequest extends TrueIpRequest {

    /**
     * Create an instance of true ip over cellular request based on the android version.
     * @return the request, or null when the android version is not supported
     */
    public static TrueIpCellularRequest create(){
        if (AndroidVersion.isOreoOrLater()) {
            return new CellularRequest();
        }else if (AndroidVersion.isLollipopOrLater()) {
            return new TimedCellularRequest();
        }
        return null;
    }

    protected void sendNoNetwork(){
        // Status 203 tells the handler no cellular network could be obtained.
        sendResult(null, 203);
    }

    @Override
    protected int getMessageWhat(){
        // A distinct what value lets one handler tell cellular results apart from the plain TrueIp
        // result of 110.
        return 118;
    }

    @Override
    protected String getServiceName(){
        return "TrueIp over cellular Service";
    }

    protected class CellularFetchTask extends FetchTask<Network> {
        private final ConnectivityManager connectivityManager;
        private final ConnectivityManager.NetworkCallback callback;

        // The network request is released once the fetch is done; a retry requests it anew.
        protected CellularFetchTask(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback callback) {
            this.connectivityManager = connectivityManager;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            connectivityManager.unregisterNetworkCallback(callback);
            super.onPostExecute(serverResponse);
        }

        @Override
        protected URLConnection openConnection(Network network, URL ul) throws IOException
        {
            URLConnection con;
            // A null network falls back to the default route, which may not be cellular.
            if (network != null) {
                con = network.openConnection(ul);
            } else {
                con = ul.openConnection();
            }
            return con;
        }
    }
}
