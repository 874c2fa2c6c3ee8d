// Stand-in for Google Play services' SafetyNet API (the Play services app is absent here): only the members the app calls.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SafetyNetApi {
    public static class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }

    public interface AttestationResult extends Result {
        String getJwsResult();
    }

    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
        Status status;
        String jws = null;
        try {
            jws = Attestor.attest(client.getContext(), nonce);
            status = new Status(CommonStatusCodes.SUCCESS, null);
        } catch (IllegalArgumentException e) {
            status = new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage());
        }
        final Status s = status;
        final String j = jws;
        return new PendingResult<AttestationResult>(new AttestationResult() {
            @Override
            public Status getStatus() {
                return s;
            }

            @Override
            public String getJwsResult() {
                return j;
            }
        });
    }
}
