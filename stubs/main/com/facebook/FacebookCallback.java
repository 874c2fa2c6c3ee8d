// Stand-in for the Facebook SDK (no Facebook service here): only the members the app calls. It signs in
// one local test profile and answers Graph requests for it from memory.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
