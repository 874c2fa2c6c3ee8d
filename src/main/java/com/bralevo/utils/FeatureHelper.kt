package com.bralevo.utils

import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.data.Repository

/**
 * Feature switches that are read from more than one config.
 */
object FeatureHelper {
    /**
     * The lobby draws its own status bar with the clock (the licensee's custom status bar).
     */
    @JvmStatic
    fun isSystemTimeEnabled(repository: Repository): Boolean =
            repository.licenseeSettings.isCustomStatusBarEnabled

    /**
     * The native login opens as a popup over the current screen; the web login takes the whole
     * screen.
     */
    @JvmStatic
    fun isLoginPopup(middleLayer: IMiddleLayer): Boolean =
            !middleLayer.repository.featureConfig.isWebLoginEnabled
}
