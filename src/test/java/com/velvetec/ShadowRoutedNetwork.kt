package com.velvetec

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.net.URLConnection

/**
 * Robolectric's Network cannot open connections (the JVM lacks Android's per-network DNS); this
 * host has one route, so a connection on any network goes over it.
 */
@Implements(Network::class)
class ShadowRoutedNetwork : ShadowNetwork() {
    /**
     * Ignores which network it is called on: every connection goes over the host's one route via
     * URL.openConnection.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
