/*
 * Supplies an HTML game screen with its launch URL and answers questions about the game, the user
 * and the play mode, using the lobby interface and the game's lobby info. getGameUrl either uses a
 * white-label URL directly or has the lobby build one from an engine-based URL type. It then
 * appends engine-specific query parameters and rewrites the real= digit for the current mode.
 * setRealMode mirrors the flag into the lobby, and setCurrentUrl records the loaded page so
 * isUrlToGame can spot links to another game there.
 */
package com.bralevo.unified.html.game

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil

import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient

import rx.Single

class HtmlGameModel(
    private val context: Activity,
    unifiedWebViewClient: UnifiedWebViewClient,
    private val lobby: GamesLobbyInterface,
    private val gameInfo: LobbyGameInfo?,
    realMode: Boolean
) : HtmlGameContract.Model {

    private val webViewClient: UnifiedWebViewClient = unifiedWebViewClient

    private var isRealMode: Boolean = realMode

    /**
     * Runs before gameId and engineType are initialized, which works because setRealMode touches
     * only the lobby and this flag; it pushes the initial mode to the lobby.
     */
    init {
        setRealMode(isRealMode)
    }

    /**
     * gameInfo must be non-null; construction throws otherwise.
     */
    private val gameId: String = gameInfo!!.id

    @GameEngine.Type
    private val engineType: Int = gameInfo!!.engineType

    private var currentUri: Uri? = null

    /**
     * Without a connection this fails through the Single rather than throwing.
     */
    override fun getGameUrl(): Single<String> {
        if (!AndroidUtils.hasConnection(context)) {
            return Single.error(HtmlGameContract.NoInternetException())
        }
        val id = gameId
        // Live games (engine type 4) use their live game id when one is set
        val gameId = if (gameInfo!!.engineType == GameEngine.LIVE && !TextUtils.isEmpty(gameInfo.liveGameId)) {
            gameInfo.liveGameId
        } else {
            id
        }
        // whiteLabel needs a white-label build and a non-empty game URL; a game URL that URLUtil
        // accepts is used as is, otherwise the game URL string replaces the URL type id as the
        // first argument to lobby.getUrl.
        val whiteLabel = lobby.isWhiteLabelBuild && !TextUtils.isEmpty(gameInfo.gameURL)
        return if (whiteLabel && URLUtil.isValidUrl(gameInfo.gameURL)) {
            Single.just(addAdditionalParams(engineType, gameInfo.gameURL))
        } else {
            // On the non-white-label path getUrlType throws IllegalArgumentException synchronously
            // for engines other than HTML5 and LIVE, before any Single is returned.
            lobby.getUrl(
                if (whiteLabel) gameInfo.gameURL!! else getUrlType(engineType).id(),
                gameId!!,
                gameInfo.tableId,
                gameInfo.networkId,
                gameInfo.physicalTableId,
                getOverriddenPlaceholders(engineType)
            )
                .map { url -> addAdditionalParams(engineType, url) }
        }
    }

    override fun getGameId(): String {
        return gameId
    }

    fun getContext(): Activity {
        return context
    }

    fun getLobby(): GamesLobbyInterface {
        return lobby
    }

    override fun isRealMode(): Boolean {
        return isRealMode
    }

    override fun setRealMode(value: Boolean) {
        lobby.isRealMode = value
        this.isRealMode = value
    }

    private fun addAdditionalParams(@GameEngine.Type engineType: Int, url: String?): String {
        val uriBuilder = Uri.parse(url).buildUpon()
        for ((key, value) in getAdditionalQueryParams(engineType)) {
            uriBuilder.appendQueryParameter(key, value)
        }

        // Chooses 1 in real mode, 2 when not in real mode but logged in with demo-mode-logged-in
        // enabled and not a quick spin game, otherwise 0.
        val realMoneyValue = if (isRealMode() ) "1" else if (lobby.userInfo.isLoggedIn && lobby.isDemoModeLoggedInEnabled
            && !isQuickSpinGame()
        ) "2" else "0"
        // Replaces the value of an existing real= parameter
        val originalUrl = uriBuilder.build().toString()
        // The greedy prefix makes the last real= followed by a digit the one replaced, and only
        // that single digit changes; for example, ...?real=0&x=1 in real mode becomes
        // ...?real=1&x=1. With no match the URL comes back unchanged.
        return originalUrl.replaceFirst("(^.*real=)(\\d)(.*$)".toRegex(), "$1$realMoneyValue$3")
    }

    override fun setCurrentUrl(url: String) {
        currentUri = Uri.parse(url)
    }

    override fun isUrlToGame(url: String?): String? {
        if (engineType != GameEngine.HTML5 || currentUri == null) {
            return null
        }
        val uri = Uri.parse(url)
        return if (currentUri!!.host == uri.host && currentUri!!.path == uri.path) {
            val gameId = uri.getQueryParameter(GAME_PARAMETER_KEY)
            if (gameId != null && gameId != getGameId() && lobby.isGameExists(gameId, true)) gameId else null
        } else null
    }

    override fun registerHtcmdCommandHandler(commandName: String, commandHandler: HtcmdCommandHandler) {
        webViewClient.registerHtcmdCommandHandler(commandName, commandHandler)
    }

    override fun unregisterHtcmdCommandHandler(handler: HtcmdCommandHandler?) {
        webViewClient.unregisterHtcmdCommandHandler(handler)
    }

    /**
     * The launch params are marked as an HTML launch before the lobby check; a null id throws.
     */
    override fun isGameInstalled(gameId: String?): Boolean {
        val launchGameParams = LaunchGameParams(gameId!!)
        launchGameParams.setHtmlGameLaunch(true)
        return lobby.isGameInstalled(gameId, launchGameParams)
    }

    override fun isGpasGame(): Boolean {
        return !TextUtils.isEmpty(getGameId()) && getGameId().startsWith(GPAS_GAME_PREFIX)
    }

    override fun isRedirectMode(): Boolean {
        // Live games always count as redirect mode; other games count only when their integration
        // type is REDIRECT.
        return engineType == GameEngine.LIVE || gameInfo!!.integrationType == GameInfo.IntegrationType.REDIRECT
    }

    override fun isLiveGame(): Boolean {
        return engineType == GameEngine.LIVE
    }

    override fun isLoggedIn(): Boolean {
        return lobby.userInfo.isLoggedIn
    }

    /**
     * Returns UrlType for particular @GameEngine.Type
     *
     * @param engineType @GameEngine.Type
     * @return UrlType
     */
    @Throws(IllegalArgumentException::class)
    private fun getUrlType(@GameEngine.Type engineType: Int): UrlType {
        // Only HTML5 and LIVE map to a URL type; every other engine throws.
        if (engineType == GameEngine.NATIVE || engineType == GameEngine.NGM) {
            throw IllegalArgumentException("Html game platform doesn't support this engine type: $engineType")
        } else {
            return when (engineType) {
                GameEngine.HTML5 -> UrlType.HTML5
                GameEngine.LIVE -> UrlType.LIVE
                else -> throw IllegalArgumentException("Html game platform doesn't support this engine type: $engineType")
            }
        }
    }

    /**
     * Overrides default placeholders in the URL.
     */
    private fun getOverriddenPlaceholders(@GameEngine.Type engineType: Int): Map<String, String> {
        // Maps the temptoken placeholder to an engine-specific token placeholder; other engines
        // get an empty map.
        val result = HashMap<String, String>()

        when (engineType) {
            GameEngine.HTML5 -> result.put("temptoken", "{htmltoken}")
            GameEngine.LIVE -> result.put("temptoken", "{livetoken}")
        }

        return result
    }

    private fun getAdditionalQueryParams(@GameEngine.Type engineType: Int): Map<String, String> {
        val result = HashMap<String, String>()
        when (engineType) {
            GameEngine.HTML5 -> {
                result.put(
                    VIEWPORT_PARAM_NAME,
                    VIEWPORT_PARAM_VALUE
                )
                result.put(
                    SWIPEUPOFF_PARAM_NAME,
                    SWIPEUPOFF_PARAM_VALUE
                )
            }
        }

        return result
    }

    /**
     * Ids ending in _qsp count as quick spin, and such games never get real value 2.
     */
    private fun isQuickSpinGame(): Boolean {
        return !TextUtils.isEmpty(getGameId()) && getGameId().endsWith(QSP_GAME_POSTFIX)
    }

    companion object {

        private val VIEWPORT_PARAM_NAME = "viewport"
        private val VIEWPORT_PARAM_VALUE = "css"

        private val SWIPEUPOFF_PARAM_NAME = "swipeUpOff"
        private val SWIPEUPOFF_PARAM_VALUE = ""

        private val GAME_PARAMETER_KEY = "game"
        private val GPAS_GAME_PREFIX = "gpas_"
        private val QSP_GAME_POSTFIX = "_qsp"
    }

}
