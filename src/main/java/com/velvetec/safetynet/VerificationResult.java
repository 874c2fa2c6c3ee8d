/*
 * Collects the fields of one attestation outcome as strings, where empty means not yet known, and
 * lets a caller test which parts have arrived. Setters return the object for chaining, are
 * synchronized like the getters, and ignore null, so the string fields are never null. reset
 * clears everything except sent, so one instance can be reused across attestations.
 */
package com.velvetec.safetynet;

import android.text.TextUtils;

public class VerificationResult {

    /**
     * Set only through setVerified; nothing in this class derives it from the other fields.
     */
    private boolean verified = false;
    private boolean sent = false;
    /**
     * String fields start empty so that the has and is checks, which use TextUtils.isEmpty, read a
     * fresh result as having nothing.
     */
    private String payload = "";
    private String nonce = "";
    private String timestampMs = "";
    private String apkPackageName = "";
    private String ctsProfileMatch = "";
    private String basicIntegrity = "";
    private String validSignature = "";
    private String details = "";

    public synchronized VerificationResult setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }

    public synchronized String getApkPackageName() {
        return apkPackageName;
    }

    /**
     * Each setter keeps the old value when given null, so a caller can clear a field only through
     * reset.
     */
    public synchronized VerificationResult setBasicIntegrity(String value) {
        if (value != null) {
            this.basicIntegrity = value;
        }
        return this;
    }

    public synchronized VerificationResult setCtsProfileMatch(String value) {
        if (value != null) {
            this.ctsProfileMatch = value;
        }
        return this;
    }

    public synchronized String getDetails() {
        return details;
    }

    public synchronized VerificationResult setNonce(String value) {
        if (value != null) {
            this.nonce = value;
        }
        return this;
    }

    public synchronized String getNonce() {
        return nonce;
    }

    public synchronized VerificationResult setDetails(String value) {
        if (value != null) {
            this.details = value;
        }
        return this;
    }

    public synchronized String getTimestampMs() {
        return timestampMs;
    }

    public synchronized VerificationResult setTimestampMs(String value) {
        if (value != null) {
            this.timestampMs = value;
        }
        return this;
    }

    public synchronized VerificationResult setValidSignature(String value) {
        if (value != null) {
            this.validSignature = value;
        }
        return this;
    }

    /**
     * Tests only that a verdict arrived: the value "false" still counts.
     */
    public synchronized boolean hasValidSignature() {
        return !TextUtils.isEmpty(validSignature);
    }

    public synchronized String getBasicIntegrity() {
        return basicIntegrity;
    }

    public synchronized String getCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public synchronized boolean isVerified() {
        return verified;
    }

    public synchronized String getValidSignature() {
        return validSignature;
    }

    public synchronized VerificationResult reset() {
        verified = false;
        payload = "";
        nonce = "";
        timestampMs = "";
        apkPackageName = "";
        ctsProfileMatch = "";
        basicIntegrity = "";
        validSignature = "";
        details = "";
        return this;
    }

    public synchronized VerificationResult setPayload(String value) {
        if (value != null) {
            this.payload = value;
        }
        return this;
    }

    public synchronized String getPayload() {
        return payload;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean getSent() {
        return sent;
    }

    public synchronized VerificationResult setApkPackageName(String apkPackageName) {
        if (apkPackageName != null) {
            this.apkPackageName = apkPackageName;
        }
        return this;
    }

    /**
     * Requires both flags to be present, whatever their values.
     */
    public synchronized boolean hasIntegrityResults() {
        return !TextUtils.isEmpty(ctsProfileMatch) && !TextUtils.isEmpty(basicIntegrity);
    }

    /**
     * Measures completeness, not success: with ctsProfileMatch "false", basicIntegrity "true" and
     * validSignature "false", the result is complete.
     */
    public synchronized boolean isComplete() {
        return hasIntegrityResults() && hasValidSignature();
    }
}
