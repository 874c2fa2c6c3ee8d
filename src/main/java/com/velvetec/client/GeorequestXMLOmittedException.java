package com.velvetec.client;

/**
 * Aborts building a geolocation request because a tag that may not be left out failed.
 */
public class GeorequestXMLOmittedException extends Exception {
    /**
     * The tag whose building failed, kept so the caller can name it in its report.
     */
    private final String tagName;

    public GeorequestXMLOmittedException(Exception cause, String tagName, String message) {
        super(message, cause);
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
