// Stand-in for the Facebook SDK (no Facebook service here): only the members the app calls. It signs in
// one local test profile and answers Graph requests for it from memory.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false; the SDK's manager passes results on to registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
