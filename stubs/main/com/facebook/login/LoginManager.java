// Stand-in for the Facebook SDK (no Facebook service here): only the members the app calls. It signs in
// one local test profile and answers Graph requests for it from memory.
// Signing in asks no one: the local test profile is signed in at once with the permissions
// asked for, and the callback registered last hears of it on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject testProfile = defaultProfile();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The profile the stand-in signs in (Graph field names). */
    public static synchronized JSONObject getTestProfile() {
        return testProfile;
    }

    public static synchronized void setTestProfile(JSONObject profile) {
        testProfile = profile;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The manager is ignored here; the SDK delivers the login result through it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = getTestProfile().optString("id");
        final AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(), userId, permissions);
        AccessToken.setCurrentAccessToken(token);
        final FacebookCallback<LoginResult> listener;
        synchronized (this) {
            listener = callback;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(new LoginResult(token)));
        }
    }

    public void logOut() {
        // The SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static JSONObject defaultProfile() {
        try {
            return new JSONObject()
                    .put("id", "100200300")
                    .put("first_name", "Test")
                    .put("last_name", "Player")
                    .put("birthday", "04/23/1990")
                    .put("email", "test.player@example.com")
                    .put("gender", "female");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
