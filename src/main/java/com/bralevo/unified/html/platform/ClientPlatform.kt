/*
 * Receiver for parsed platform messages: a Message subclass's execute calls one of these methods
 * with its parsed fields; for example, ShowPage calls showPage with its pageType.
 */
package com.bralevo.unified.html.platform

interface ClientPlatform {
    fun showMultipleGamesWheel(isAutoplayStart: Boolean)
    fun onGameReadyTakeMessage()
    fun showPage(pageType: String?)
    fun setLocalStorageValue(key: String, value: String)
    fun onGetAllLocalStorageValuesRequest(frameName: String)
    fun onGameReady()
    fun onPlayForReal()
    fun onGameLogOut()
    fun onLaunchGame(game: String?)
    fun onGamePromptReload()
    fun showGameLoadingProgress(percent: Int)
    fun saveWindowId(windowId: String)
    fun onGameBusy(isBusy: Boolean)
}
