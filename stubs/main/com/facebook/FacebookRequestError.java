// Stand-in for the Facebook SDK (no Facebook service here): only the members the app calls. It signs in
// one local test profile and answers Graph requests for it from memory.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
