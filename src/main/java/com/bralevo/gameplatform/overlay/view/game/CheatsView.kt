package com.bralevo.gameplatform.overlay.view.game

import android.content.Context
import android.widget.LinearLayout
import com.bralevo.gameplatform.component.CoreManager
import com.bralevo.gameplatform.component.NetworkManager

/**
 * The debug cheats panel of a native game, in place of its bar's stub on debug builds.
 */
class CheatsView(context: Context) : LinearLayout(context) {
    /**
     * The property setter is private, so only setCoreManager and setNetworkManager change it. Null
     * means the cheat has nothing to reach.
     */
    var coreManager: CoreManager? = null
        private set
    var networkManager: NetworkManager? = null
        private set

    fun setCoreManager(coreManager: CoreManager?) {
        this.coreManager = coreManager
    }

    fun setNetworkManager(networkManager: NetworkManager?) {
        this.networkManager = networkManager
    }
}
