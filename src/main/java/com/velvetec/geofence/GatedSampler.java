package com.velvetec.geofence;

import android.os.Handler;

import com.velvetec.client.ClientCallbacks;
import com.velvetec.client.ClientConfig;
import com.velvetec.client.PermissionNotGrantedException;

/**
 * setSettings must be called before sample or any GPS request, since both read settings without a
 * null check.
 */
public class GatedSampler extends LocationScanner {

    protected ClientConfig settings = null;

    public void setSettings(ClientConfig settings) {
        this.settings = settings;
    }

    public GatedSampler(Handler handler, ClientCallbacks callbacks) throws PermissionNotGrantedException {
        super(handler, callbacks);
    }

    @Override
    protected boolean requestGpsUpdates() throws PermissionNotGrantedException {
        // When GPS is disabled in settings, no request is made and false is returned.
        if (settings.isGpsEnabled()) {
            return super.requestGpsUpdates();
        }
        return false;
    }

    public void sample() {
        // WiFi use follows the config given to applyConfig, like the rescans of LocationScanner.
        start(autoWifiEnabled, externalEnabled, towerCode);
    }
}
