package com.velvetec.client;

/**
 * Sub-error codes that explain a SERVER_COMMUNICATION error.
 */
public enum ErrorReason {
    NONE(0),
    INVALID_URL(1),
    INVALID_CERT(2),
    SERVER_NOT_RESPONDING(3),
    CANNOT_ESTABLISH_CONNECTION(4);

    /**
     * The number for this reason; NONE is 0, and the numbers run 0 to 4 in order.
     */
    private final int code;

    ErrorReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
