package com.bralevo.middle.userservice.login;

/**
 * The login stopped because the player must accept the terms and conditions first: the page to
 * show and the version it holds.
 */
public class TermsAndConditionsException extends Exception {
    private final String url;
    private final String versionReference;

    /**
     * Either value may be null, because Pas passes the reply's terms fields through unchecked.
     */
    public TermsAndConditionsException(String url, String versionReference) {
        super("Terms and conditions must be accepted");
        this.url = url;
        this.versionReference = versionReference;
    }

    public String getUrl() {
        return url;
    }

    public String getVersionReference() {
        return versionReference;
    }
}
