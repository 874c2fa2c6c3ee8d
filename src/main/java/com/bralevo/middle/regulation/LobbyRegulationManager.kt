package com.bralevo.middle.regulation

import com.bralevo.unified.network.NCNetworkManager

/**
 * The lobby's regulation state of the session; it follows the gateway connection and ends with
 * the logout.
 */
class LobbyRegulationManager {
    /**
     * Volatile so a read on any thread sees the latest subscribe or logout; it is null before
     * subscribe and after logout.
     */
    @Volatile var networkManager: NCNetworkManager? = null
        private set

    fun subscribe(networkManager: NCNetworkManager) {
        this.networkManager = networkManager
    }

    fun onLogout() {
        networkManager = null
    }
}
