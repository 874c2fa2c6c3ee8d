package com.velvetec.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

/**
 * A JSON POST to a location service: sendRequest blocks for the reply; send runs it in the
 * background against the Geolocation Service and tells the observer the reply, or null.
 */
public class GeolocationRequest extends Observable {
    /**
     * Shared by all instances; while it is unset, send tells observers null without any network
     * call.
     */
    private static String serviceUrl;

    private final Context context;

    public GeolocationRequest(Observer observer) {
        this(null, observer);
    }

    public GeolocationRequest(Context context, Observer observer) {
        this.context = context;
        if (observer != null) {
            addObserver(observer);
        }
    }

    /** Points send at the Geolocation Service. */
    public static void setServiceUrl(String url) {
        serviceUrl = url;
    }

    /** The reply body of a 200, else null. */
    public Object sendRequest(String url, String body, int timeoutMs) throws IOException {
        // Sent without an X-Request-Id. A connection failure throws IOException; any status other
        // than 200 gives null.
        return post(url, null, body, timeoutMs);
    }

    private static String post(String url, String requestId, String body, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (requestId != null) {
                connection.setRequestProperty("X-Request-Id", requestId);
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The body of a reply other than 200 is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Surrounding whitespace of the reply is trimmed.
            return DeviceInfo.streamToString(connection.getInputStream()).trim();
        } finally {
            // Runs on every path, including a throw from the write or from reading the status.
            connection.disconnect();
        }
    }

    public void send(final String requestId, final int timeoutMs, final String body) {
        // One new thread per call; the reply is handed back on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    reply = serviceUrl == null ? null : post(serviceUrl, requestId, body, timeoutMs);
                } catch (IOException e) {
                    Logger.logException(e, "The Geolocation Service did not answer. Details: {0}", e.getMessage());
                }
                final String result = reply;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Observable notifies nobody unless it has been marked changed first.
                        setChanged();
                        notifyObservers(result);
                    }
                });
            }
        }).start();
    }
}
