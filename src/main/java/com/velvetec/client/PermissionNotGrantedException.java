package com.velvetec.client;

/**
 * Thrown when a location or phone call fails for want of a permission.
 */
public class PermissionNotGrantedException extends Exception {
    /**
     * VelveTecClient passes this error, with the message, straight to its listener.
     */
    private final Error code;

    public PermissionNotGrantedException(Error code, String message) {
        super(message);
        this.code = code;
    }

    public Error getCode() {
        return code;
    }
}
