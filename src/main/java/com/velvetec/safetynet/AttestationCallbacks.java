/*
 * Holds the single callback type through which attestation clients report a VerificationResult.
 */
package com.velvetec.safetynet;

public interface AttestationCallbacks {

    interface VerifyCallback {
        void onResult(VerificationResult result);
    }
}
