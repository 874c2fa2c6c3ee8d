// Stand-in for the Facebook SDK (no Facebook service here): only the members the app calls. It signs in
// one local test profile and answers Graph requests for it from memory.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
