package com.velvetec.client;

import java.util.Set;

/**
 * Told when location services the scan needs are switched off.
 */
public interface VelveTecClientDeviceConfigListener {
    /**
     * @return true when the app has handled it, so the client reports nothing more
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> disabled);
}
