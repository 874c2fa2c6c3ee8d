/*
 * Holds the state and shared steps of a SafetyNet attestation and leaves the call to Play services
 * to subclasses. startAttestation records the endpoint, key, nonce and callback and resets the
 * single VerificationResult; a subclass then obtains a JWS and passes it to handleJws. handleJws
 * checks its three-part shape, copies the payload claims into the result and posts the whole JWS
 * to the verification URL on an AsyncTask. That task's onPostExecute records the signature verdict
 * and notifies the callback.
 */
package com.velvetec.safetynet;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.velvetec.network.request.GeolocationRequest;
import com.velvetec.trueip.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttestationClient implements AttestationCallbacks {

    protected String apiKey = "";
    /**
     * buildUrl appends the key directly, so any endpoint set here must end where the key belongs,
     * as the default does with key=.
     */
    protected String endpoint = "https://www.googleapis.com/androidcheck/v1/attestations/verify?key=";
    protected byte[] requestBytes;
    protected AttestationCallbacks.VerifyCallback callback;
    protected WeakReference<Context> contextRef;
    protected VerificationResult result = new VerificationResult();
    protected VerifyTask verifyTask;

    public AttestationClient(Context context) {
        contextRef = new WeakReference<>(context);
        verifyTask = new VerifyTask();
    }

    protected void handleJws(String jwsResponse) {
        if (!TextUtils.isEmpty(jwsResponse)) {
            // The dot is escaped because split takes a regex; a compact JWS has header, payload
            // and signature, so a.b.c passes and a.b fails.
            String[] jwsParts = jwsResponse.split("\\.");
            if (jwsParts.length == 3) {
                // Payload problems only write details: verification is still sent, and its
                // completion is what notifies the callback.
                parsePayload(jwsParts);
                // пытаемся проверить верификационный ответ на стороне сервера
                sendVerification(jwsResponse);
            } else {
                result.setDetails("Invalid JWS format");
                notifyCallback();
            }
        } else {
            result.setDetails("Invalid JWS response");
            notifyCallback();
        }
    }

    protected String buildUrl() {
        StringBuilder urlBuilder = new StringBuilder(endpoint);
        urlBuilder.append(apiKey);
        return urlBuilder.toString();
    }

    protected final void sendVerification(String jwsResponse) {
        if (verifyTask != null) {
            verifyTask.startVerify(buildUrl(), jwsResponse);
        }
    }

    protected final void parsePayload(String[] jwsParts) {
        try {
            // parse payload
            String json = new String(Base64.decode(jwsParts[1], Base64.URL_SAFE));
            JSONObject rootNode = new JSONObject(json);
            // An error claim stops parsing, so the remaining fields keep the empty values set by
            // reset.
            if (rootNode.has("error")) {
                result.setDetails(rootNode.getString("error"));
                return;
            }

            result.setNonce(rootNode.optString("nonce", ""));

            // Values are stored as strings, so a timestamp 1500000000000 becomes "1500000000000"
            // and booleans become true or false; absent claims stay empty, which keeps
            // hasIntegrityResults false.
            if (rootNode.has("timestampMs")) {
                long tms = rootNode.getLong("timestampMs");
                result.setTimestampMs(tms + "");
            }

            result.setApkPackageName(rootNode.optString("apkPackageName", ""));

            if (rootNode.has("ctsProfileMatch")) {
                result.setCtsProfileMatch(rootNode.getBoolean("ctsProfileMatch") + "");
            }

            if (rootNode.has("basicIntegrity")) {
                result.setBasicIntegrity(rootNode.getBoolean("basicIntegrity") + "");
            }
        } catch (Exception e) {
            result.setDetails("Parse JWS payload exception. Details: " + e.getMessage());
        }
    }

    protected void notifyCallback() {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public synchronized void startAttestation(String endpoint, String key, byte[] nonce, AttestationCallbacks.VerifyCallback callback) {
        // An empty or null endpoint keeps the previous one and a null key keeps the previous key,
        // so these values persist across calls on the same client.
        if (!TextUtils.isEmpty(endpoint)) {
            this.endpoint = endpoint;
        }

        if (key != null) {
            this.apiKey = key;
        }

        this.requestBytes = nonce;
        this.callback = callback;
        this.result.reset();
        this.result.setPayload(apiKey);
    }

    protected class VerifyTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String body = params[1];
            String res = null;
            try {
                // Any failure, or a reply that is not a String, leaves res null, which
                // onPostExecute reports as an invalid verification response.
                Object obj = (new GeolocationRequest(contextRef.get(), null)).sendRequest(url, body, 30000);
                if (obj instanceof String) {
                    res = (String) obj;
                }
            } catch (Exception e) {
            }
            return res;
        }

        public final void startVerify(String... params) {
            try {
                // Runs on the shared thread pool; if the task cannot be started, the exception is
                // reported through details and the callback instead of propagating.
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (Exception e) {
                String details = "Exception when verify response. Details: " + e.getMessage();
                Logger.error(details);
                result.setDetails(details);
                notifyCallback();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null) {
                try {
                    JSONObject root = new JSONObject(response);
                    // A reply without isValidSignature leaves validSignature empty, so
                    // hasValidSignature stays false, yet the callback still fires.
                    if (root.has("isValidSignature")) {
                        boolean validSignature = root.getBoolean("isValidSignature");
                        result.setValidSignature(validSignature ? "true" : "false");
                    }
                } catch (JSONException e) {
                    Logger.error("Can not parse SafetyNet verification response. Details: " + e.getMessage());
                    result.setDetails("Invalid verification response. Details: " + e.getMessage());
                }
            } else {
                Logger.error("Can not parse SafetyNet verification response");
                result.setDetails("Invalid verification response");
            }
            notifyCallback();
        }
    }
}
