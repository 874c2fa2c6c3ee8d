// Stand-in for Google Play services' SafetyNetClient (the Play services app is absent here): only the members the app calls.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Task.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "API key missing")));
        }
        try {
            return Task.forResult(new SafetyNetApi.AttestationResponse(Attestor.attest(context, nonce)));
        } catch (IllegalArgumentException e) {
            return Task.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }
}
