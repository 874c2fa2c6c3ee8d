/*
 * Posts a request body to a geolocation service and turns the JSON reply into an Android Location
 * for a listener. Each send goes through sendLocationRequest, whose observer either schedules a
 * retry through handler or hands the listener a Location. Retries happen on a null reply or on the
 * still-processing error code, and each one rewrites session_id with the attempt count and a new
 * id. Errors leave their code and message in fields that getErrorCode reads.
 */
package com.velvetec.geofence;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.ClientCallbacks;
import com.velvetec.network.request.GeolocationRequest;
import com.velvetec.trueip.DeviceIds;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.Logger;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationRetriever {
    private String requestId = "";
    private JSONObject requestBody = null;
    private String errorMessage;
    private String lastResponse = null;
    private LocationListener listener = null;
    private int errorCode = 0;
    private static final int PROCESSING_ERROR_CODE = 15;
    /**
     * Retries are allowed only while attempts stays below this; attempts counts retries over the
     * retriever's life and is not reset here.
     */
    private int maxAttempts = 0;
    private int attempts = 0;
    /**
     * Set from the service's retry_time, converted from seconds to milliseconds.
     */
    private int retryDelayMs = 0;
    private int timeoutMs = 60000;
    /**
     * A weak reference does not keep the client reachable, so the observer checks for null before
     * using it.
     */
    private WeakReference<ClientCallbacks> clientRef;

    public GeolocationRetriever(WeakReference<ClientCallbacks> clientRef) {
        this.clientRef = clientRef;
    }

    public enum LocationType {
        UNKNOWN, WIFI_LOCATION, GSM_LOCATION, WIFI_GSM_LOCATION
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Unchecked cast: a subclass can override this to return its own GeolocationRequest subtype.
     */
    protected <T extends GeolocationRequest> T newRequest(Observer observer) {
        return (T) new GeolocationRequest(observer);
    }

    private void sendLocationRequest() {
        newRequest(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Stored before the listener check, so getLastResponse reflects every reply, null
                // included.
                lastResponse = arg == null ? null : ((String) arg);
                if (listener == null) {
                    Logger.warning("The listener for receiving of a location from the Geolocation Service is null.");
                    return;
                }

                // A null reply counts as a failure and is retried at once through the handler
                // while attempts remain.
                if ((arg == null) && maxAttempts > attempts) {
                    attempts++;
                    JSONObject additionalRetryInfo = new JSONObject();
                    try {
                        additionalRetryInfo.put("retry", attempts);
                        additionalRetryInfo.put("id", DeviceIds.generateId());
                        requestBody.put("session_id", additionalRetryInfo);
                    } catch (JSONException e) {
                        Logger.exception(e, "An error occurred while updating a request to the Geolocation Service. Details: {0}.",
                                new Object[]{e.getMessage()});
                    }
                    handler.sendEmptyMessage(0);
                    return;
                }
                JSONObject jsonObject;
                // Passed on unchanged when the reply is an error or lacks "location", so the
                // listener then gets a Location without set coordinates, and the error fields say
                // why.
                Location retLocation = new Location("ExternalLocationProvider");
                if (arg != null) {
                    try {
                        jsonObject = new JSONObject((String) arg);
                        if (jsonObject.has("error")) {
                            jsonObject = (JSONObject) jsonObject.get("error");
                            errorCode = jsonObject.getInt("code");
                            errorMessage = jsonObject.getString("message");
                            // Service is still processing: retry after retry_time seconds
                            if (PROCESSING_ERROR_CODE == errorCode) {
                                // For example, retry_time "4" gives 4000 ms. attempts rises before
                                // the check, so with maxAttempts 3 and attempts 2 it becomes 3, no
                                // retry is scheduled, and the listener gets the empty Location
                                // with errorCode 15.
                                retryDelayMs = Integer.parseInt(jsonObject.getString("retry_time"));
                                retryDelayMs *= 1000;
                                Logger.info("The GeoLocation Service is still processing a request. Details: retry_time=[{0}]",
                                        retryDelayMs);
                                attempts++;
                                if (retryDelayMs > 0 && maxAttempts > attempts) {
                                    JSONObject additionalRetryInfo = new JSONObject();
                                    additionalRetryInfo.put("retry", attempts);
                                    additionalRetryInfo.put("id", DeviceIds.generateId());
                                    requestBody.put("session_id", additionalRetryInfo);
                                    handler.sendEmptyMessageDelayed(0, retryDelayMs);
                                    Logger.debug("Try to repost a request for geolocating. Current attempts_number=[{0}]", attempts);
                                    return;
                                }
                            }
                        } else {
                            if (jsonObject.has("location")) {
                                JSONObject locationObject = (JSONObject) jsonObject.get("location");

                                // Accuracy comes from the top-level object, while lat and lng come
                                // from the nested location object.
                                retLocation.setAccuracy((float) jsonObject.getDouble("accuracy"));
                                retLocation.setLatitude(locationObject.getDouble("lat"));
                                retLocation.setLongitude(locationObject.getDouble("lng"));
                                errorCode = 0;
                                errorMessage = "";
                            } else {
                                errorMessage = "Invalid json format";
                            }
                        }
                    } catch (JSONException e) {
                        errorMessage = "Invalid json format. Details: " + e.getMessage();
                        Logger.exception(e, "An error occurred while parsing a response from the Geolocation Service. Details: {0}.",
                                new Object[]{e.getMessage()});
                    }
                }

                // The client may have been collected by now; only its timing is skipped then.
                ClientCallbacks client = clientRef.get();
                if (client != null)
                    DeviceInfo.recordCurrentTime(client.getTimings(), "wifigsm.end");

                listener.onLocationChanged(retLocation);
            }
        }).send(requestId, timeoutMs, requestBody.toString());
    }

    /**
     * Message 0 re-sends the request; built without a looper argument, the handler runs on the
     * looper of the thread that constructs the retriever.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                sendLocationRequest();
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Replies still reach lastResponse afterwards, but no retry or listener call happens.
     */
    public void clearListener() {
        listener = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getRequestBody() {
        // Returns null until a body is set.
        return requestBody == null ? null : requestBody.toString();
    }
}
