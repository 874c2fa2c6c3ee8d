package com.velvetec.http.request;

import com.velvetec.looper.LooperAsyncTask;
import com.velvetec.trueip.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one HTTP request off the calling thread and hands parseResponse's result to the observer
 * on the calling thread's looper. execute takes url, headers, body, method and a RequestConfig.
 */
public class RequestTask extends LooperAsyncTask<Object, Void, Object> {

    /** Base of the socket factories a request can be given for https. */
    public abstract static class SocketFactoryBase extends SSLSocketFactory {
    }

    /**
     * Defaults: redirects followed, a single attempt, 60 000 ms to connect and 60 000 ms to read.
     */
    public static class RequestConfig {
        private boolean followRedirects = true;
        private int retryCount = 0;
        private int connectTimeout = 60000;
        private int readTimeout = 60000;
        private SSLSocketFactory socketFactory;

        public void setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }

        public void setSocketFactory(SSLSocketFactory socketFactory) {
            this.socketFactory = socketFactory;
        }
    }

    private final Observer observer;

    public RequestTask(Observer observer) {
        this.observer = observer;
    }

    /**
     * Reads the reply of an opened connection; null when the connection could not be made. The
     * base returns nothing.
     */
    public Object parseResponse(HttpURLConnection connection, RequestParams params) {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... p) {
        // p must hold url, headers, body, method and config in that order; anything else throws on
        // the background thread.
        RequestParams params = new RequestParams((String) p[0], (Map<String, String>) p[1], (String) p[2], (String) p[3],
                (RequestConfig) p[4]);
        Object result = null;
        // A failed attempt (null result) is repeated retryCount more times.
        for (int attempt = 0; attempt <= params.getConfig().retryCount && result == null; attempt++) {
            // open gives null when no connection could be made, and that null still goes to
            // parseResponse.
            result = parseResponse(open(params), params);
        }
        return result;
    }

    private HttpURLConnection open(RequestParams params) {
        RequestConfig config = params.getConfig();
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(params.getUrl()).openConnection();
            // The socket factory only applies to https connections; plain http ignores it.
            if (connection instanceof HttpsURLConnection && config.socketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(config.socketFactory);
            }
            connection.setInstanceFollowRedirects(config.followRedirects);
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            connection.setRequestMethod(params.getMethod());
            if (params.getHeaders() != null) {
                for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        } catch (Exception e) {
            // A bad URL or an unknown method ends here, and the attempt gets a null connection.
            Logger.logException(e, "Can not create a connection to {0}. Details: {1}", params.getUrl(), e.getMessage());
            return null;
        }
        if (params.getBody() != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is always sent as UTF-8.
                out.write(params.getBody().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The connection still goes to parseResponse, where reading the reply raises the
                // same failure and names its reason.
                Logger.logException(e, "Can not send a request to {0}. Details: {1}", params.getUrl(), e.getMessage());
            }
        }
        return connection;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the looper thread; result is null when every attempt failed, and no Observable
        // is passed.
        observer.update(null, result);
    }
}
