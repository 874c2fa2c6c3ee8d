package com.bralevo.unified

import android.view.WindowManagerGlobal
import com.bralevo.game.download.GameDownloadInfoProvider
import org.robolectric.RuntimeEnvironment

/**
 * Ends what a test started and would outlive it, as closing the app does on a phone: the windows
 * still open are closed (a clock ticks from a shared thread until its window goes) and the app's
 * connection drops before its gateway stand-in closes (a lost connection sets off a reconnect), and
 * the games' download states and infos go (a new process starts with none), so that nothing of the
 * test reaches a later one.
 */
fun endTest() {
    val windows = WindowManagerGlobal.getInstance()
    // Removal is immediate, so each window is gone before the next test starts.
    for (name in windows.viewRootNames) windows.removeView(windows.getRootView(name), true)
    (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.network.networkManager.connector.disconnect()
    // The two static maps are private, so they are reached by reflection and emptied.
    for (name in listOf("states", "infos")) (GameDownloadInfoProvider::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
