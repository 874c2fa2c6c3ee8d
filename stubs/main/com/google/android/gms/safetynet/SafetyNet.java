// Stand-in for Google Play services' SafetyNet entry point (the Play services app is absent here): only the members the app calls.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class SafetyNet {
    public static final Api<Object> API = new Api<>("SafetyNet.API");
    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context.getApplicationContext());
    }
}
