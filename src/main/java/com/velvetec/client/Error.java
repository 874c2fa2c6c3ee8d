package com.velvetec.client;

/**
 * Error codes the SDK reports to its listener and puts in handler messages; 0 means no error.
 */
public enum Error {
    /**
     * 0 is kept for NONE, and every error code is in the 600s.
     */
    NONE(0, "No error"),
    SERVER_COMMUNICATION(601, "Communication with the server failed"),
    UNEXPECTED(602, "Unexpected error"),
    PERMISSIONS_NOT_GRANTED(603, "Location permissions are not granted"),
    LOCATION_SERVICES_DISABLED(604, "Location services are disabled"),
    LICENSE_INVALID(607, "The license is not valid"),
    /** The licence has run out; the app asks its server for a new one and requests again. */
    LICENSE_EXPIRED(608, "The license has expired");

    private final int code;
    private final String message;

    Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message is fixed English text and does not follow the device language.
     */
    public String getMessage() {
        return message;
    }
}
