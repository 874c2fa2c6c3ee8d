/*
 * Runs a SafetyNet attestation through the task-based SafetyNetClient and turns its outcome into
 * the shared VerificationResult. Construction calls SafetyNet.getClient, which fails with an Error
 * or Exception when that API is not in the app; AttestationFactory catches this and falls back to
 * Attestation780Client. A successful response goes to handleJws, which either reports a format
 * problem or starts server verification that reports later. A null response or a failure writes
 * details and notifies the callback at once.
 */
package com.velvetec.safetynet;

import android.content.Context;
import android.text.TextUtils;

import com.velvetec.trueip.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class Attestation1101Client extends AttestationClient {

    private SafetyNetClient safetyNetClient;

    public Attestation1101Client(Context context) throws Error, Exception {
        super(context);
        safetyNetClient = SafetyNet.getClient(context);
        Logger.info("Instance SafetyNet1101");
    }

    @Override
    public synchronized void startAttestation(String endpoint, String apiKey, byte[] requestBytes, VerifyCallback callback) {
        // Must run first: it stores the callback and resets the result that both listeners below
        // write into.
        super.startAttestation(endpoint, apiKey, requestBytes, callback);
        safetyNetClient.attest(requestBytes, apiKey)
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        if (response != null) {
                            handleJws(response.getJwsResult());
                        } else {
                            result.setDetails("Invalid AttestationResponse");
                            notifyCallback();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // An ApiException carries a status code, which is shown by name in
                        // brackets with the status message appended when present, for example
                        // Attestation failed. Details: [NETWORK_ERROR - message].
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            StringBuilder errorBuilder = new StringBuilder("Attestation failed. Details: [");
                            errorBuilder.append(CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()));
                            String statusMessage = apiException.getStatusMessage();
                            if (!TextUtils.isEmpty(statusMessage)) {
                                errorBuilder.append(" - ").append(statusMessage);
                            }
                            errorBuilder.append("]");
                            result.setDetails(errorBuilder.toString());

                        } else {
                            // Other exceptions give only their message text, or just the prefix
                            // when the message is null or empty.
                            String errorMessage = e.getMessage();
                            StringBuilder errorBuilder = new StringBuilder();
                            errorBuilder.append("Attestation failed. Details: ");
                            if (!TextUtils.isEmpty(errorMessage)) {
                                errorBuilder.append(errorMessage);
                            }

                            result.setDetails(errorBuilder.toString());
                        }
                        notifyCallback();
                    }
                });
    }
}
