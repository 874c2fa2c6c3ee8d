package com.bralevo.unified

import android.app.Application
import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.multiple.MultipleGamesPlatform

/**
 * The app's application object, named in the manifest. It loads the texts, creates the one
 * middle layer and hands its lobby to the games before any activity starts.
 */
class LobbyApplication : Application() {
    /**
     * Reading this before onCreate throws. The private setter keeps it to the one instance created
     * there.
     */
    lateinit var middleLayer: MiddleLayer
        private set

    override fun onCreate() {
        super.onCreate()
        // The texts load first, so any code run from here on can already look them up.
        I18N.init(this)
        middleLayer = MiddleLayer(this)
        // The games reach the lobby through the multi-game platform.
        MultipleGamesPlatform.init(middleLayer.lobby)
    }
}
