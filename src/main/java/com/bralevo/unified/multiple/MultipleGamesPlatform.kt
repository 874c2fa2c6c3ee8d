/*
 * Launches a lobby game in its own screen and checks whether a game module's core class can be
 * loaded. startGame throttles repeated calls, sets the lobby's real or demo mode, stops
 * network-only engines when offline, closes a current MultipleGamesActivity, then runs
 * StartGameCallable on the io scheduler and passes its Boolean to StartGameResultAction on the
 * main thread. init must run before startGame, since reading the lateinit lobby earlier throws.
 */
package com.bralevo.unified.multiple

import android.app.Activity
import android.widget.Toast
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.gameplatform.PlatformGameInfo
import com.bralevo.gameplatform.dynamicload.ModulesProvider
import com.bralevo.middle.reconnection.BaseReconnectionManager
import com.bralevo.nativeclient.game.IGameCore
import com.bralevo.nativeclient.utils.DexClassLoaderProvider
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.localization.I18N
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object MultipleGamesPlatform {

    /**
     * Time in milliseconds of the last accepted start; starting at 0 lets the first call through.
     */
    private var sLastGameStart: Long = 0

    private const val DELAY: Long = 2000

    /**
     * True - if GamesLobby is initialized, false otherwise
     */
    val isInitialized: Boolean
        get() = ::lobby.isInitialized

    lateinit var lobby: GamesLobbyInterface
        private set

    fun init(lobby: GamesLobbyInterface) {
        MultipleGamesPlatform.lobby = lobby
    }

    /**
     * Starts game in new activity
     *
     * @param context          context to be used to create launch intent
     * @param launchGameParams game launch params
     */
    fun startGame(context: Activity, launchGameParams: LaunchGameParams) {
        // Calls within DELAY of the last accepted start are dropped silently: after a start at
        // 10000 ms, a call at 11500 ms gives 1500 < 2000 and returns.
        if (System.currentTimeMillis() - sLastGameStart < DELAY) {
            return
        }
        // Stored before the connection check, so a start refused for lack of network still blocks
        // further starts for 2 seconds.
        sLastGameStart = System.currentTimeMillis()

        // Throws if gameInfo is null.
        val engineType = launchGameParams.gameInfo!!.engineType
        val gameCode = launchGameParams.gameInfo!!.id
        val gameName = launchGameParams.gameInfo!!.name
        val realMode = launchGameParams.isRealMode
        lobby.setRealMode(realMode)

        // Offline, only HTML5, LIVE and SGA engines are stopped with a dialog; other engines go on
        // to launch.
        if (!AndroidUtils.hasConnection(context)) {
            // These engine types cannot be started without a network connection
            when (engineType) {
                GameEngine.HTML5, GameEngine.LIVE, GameEngine.SGA -> {
                    MultipleGamesPlatform.lobby.commonDialogs.builder()
                        .message(I18N.get("LOBBY_NO_INTERNET_MESSAGE")).requestId(BaseReconnectionManager.REQUEST_NO_CONNECTION)
                        .show(context)
                    return
                }
            }
        }

        if (context is MultipleGamesActivity) {
            context.close(true)
        }

        Single.fromCallable(StartGameCallable(gameCode, gameName, engineType, context))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                StartGameResultAction(
                    context,
                    gameCode,
                    engineType,
                    realMode,
                    launchGameParams
                )
            )

    }

    /**
     * Returns true only if the module loads and the core class is found, instantiated and cast to
     * IGameCore; the four caught exceptions give false and any other propagates.
     */
    internal fun isGameClassAvailable(gameInfo: PlatformGameInfo, activity: Activity): Boolean {
        return try {
            //Load game module
            ModulesProvider.loadModule(gameInfo.gameCode, activity)
            //Get IGameCore implementation class
            val gameCoreClass =
                Class.forName(gameInfo.coreClass, true, DexClassLoaderProvider.getInstance().dexClassLoader)
            //Create game object
            val gameCoreInterface = gameCoreClass.newInstance() as IGameCore
            return true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: InstantiationException) {
            false
        } catch (e: IllegalAccessException) {
            false
        } catch (e: ClassCastException) {
            false
        }
    }

    /**
     * Shows a long toast and removes the game from NCGamePlatform's lobby, not from
     * MultipleGamesPlatform.lobby.
     */
    internal fun handleGameClassAbcense(activity: Activity, gameCode: String) {
        Toast.makeText(
            activity,
            I18N.get("LOBBY_GAME_ERROR_GAME_UNAVAILABLE"),
            Toast.LENGTH_LONG
        ).show()
        NCGamePlatform.get().lobby.removeGame(gameCode)
    }
}
