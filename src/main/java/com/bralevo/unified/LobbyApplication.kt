package com.bralevo.unified

import android.app.Application
import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.localization.I18N

/**
 * The app's application object, named in the manifest. It loads the texts and creates the one
 * middle layer before any activity starts.
 */
class LobbyApplication : Application() {
    lateinit var middleLayer: MiddleLayer
        private set

    override fun onCreate() {
        super.onCreate()
        I18N.init(this)
        middleLayer = MiddleLayer(this)
    }
}
