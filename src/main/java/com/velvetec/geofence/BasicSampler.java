package com.velvetec.geofence;

import android.os.Handler;

import com.velvetec.client.ClientCallbacks;
import com.velvetec.client.PermissionNotGrantedException;

/**
 * LocationScanner with its default behavior. Unlike GatedSampler, GPS requests here are not gated
 * by settings.
 */
public class BasicSampler extends LocationScanner {
    public BasicSampler(Handler handler, ClientCallbacks callbacks) throws PermissionNotGrantedException {
        super(handler, callbacks);
    }
}
