/*
 * Runs a SafetyNet attestation through a GoogleApiClient, for apps that ship the older SafetyNet
 * API. startAttestation only connects, and the attest call is made in onConnected, so the request
 * bytes stored by the base class must be set before connect. The result callback disconnects, then
 * either writes a bracketed status error and notifies, or hands the JWS to handleJws. Connection
 * failure and suspension each write their code into the result details and notify the callback.
 */
package com.velvetec.safetynet;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvetec.trueip.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

public class Attestation780Client extends AttestationClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;

    public Attestation780Client(Context context) {
        super(context);
        // Built once per client with this object as both connection listeners; each
        // startAttestation reuses it.
        apiClient = (new GoogleApiClient.Builder(context)).addApi(SafetyNet.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        Logger.info("Instance SafetyNet780");
    }

    @Override
    public synchronized void startAttestation(String endpoint, String apiKey, byte[] requestBytes, VerifyCallback callback) {
        super.startAttestation(endpoint, apiKey, requestBytes, callback);
        if (apiClient != null) {
            apiClient.connect();
        } else {
            result.setDetails("Can not create Google API client");
            notifyCallback();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        System.currentTimeMillis();

        // Unlike the task-based client, no API key is passed to attest here; the stored key
        // reaches only the verification URL and the payload field.
        SafetyNet.SafetyNetApi.attest(apiClient, requestBytes)
                .setResultCallback(new ResultCallback<SafetyNetApi.AttestationResult>() {
                    @Override
                    public void onResult(SafetyNetApi.AttestationResult attestationResult) {
                        // The connection is needed only for the attest call; startAttestation connects again.
                        apiClient.disconnect();
                        Status status = attestationResult.getStatus();
                        // A failed status, for example with code name TIMEOUT and no message,
                        // yields Attestation failed. Details: [TIMEOUT].
                        if (!status.isSuccess()) {
                            StringBuilder errorBuilder = new StringBuilder("Attestation failed. Details: [");
                            errorBuilder.append(CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
                            String statusMessage = status.getStatusMessage();
                            if (!TextUtils.isEmpty(statusMessage)) {
                                errorBuilder.append(" - ").append(statusMessage);
                            }
                            errorBuilder.append("]");
                            result.setDetails(errorBuilder.toString());
                            notifyCallback();
                        } else {
                            handleJws(attestationResult.getJwsResult());
                        }
                    }
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The parameter shadows the field, so this.result is needed to reach the
        // VerificationResult.
        this.result.setDetails("Google Play services connection failed. Code: " + result.getErrorCode());
        notifyCallback();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension ends the attestation from the caller's view: details are written and the
        // callback fires.
        result.setDetails("Google Play Services connection suspended. Code: " + i);
        notifyCallback();
    }
}
