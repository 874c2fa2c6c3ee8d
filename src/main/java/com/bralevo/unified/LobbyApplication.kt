package com.bralevo.unified

import android.app.Application

/**
 * The app's application object, named in the manifest.
 */
class LobbyApplication : Application()
