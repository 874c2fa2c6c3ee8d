package com.bralevo.unified.multiple

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.utils.Logger

/**
 * The screen that runs games (work in progress: the three slots of MultipleGamesContract, its
 * presenter and model are still to come). It is started for result by StartGameResultAction with
 * the launch's params in its intent.
 */
class MultipleGamesActivity : AppCompatActivity() {

    private val gameContext = GameContext()
    private val gameContextProvider = object : GameContextProvider {
        override val gameContext: GameContext get() = this@MultipleGamesActivity.gameContext
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getParcelableExtra<LobbyGameInfo>(EXTRA_GAME_INFO) == null) {
            finish()
        }
    }

    fun getGameContextProvider(): GameContextProvider = gameContextProvider

    /**
     * Leaves the screen; with a result the lobby learns that the games were closed on purpose.
     */
    fun close(withResult: Boolean) {
        if (withResult) setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Opens the game advisor page of the game in the browser.
     */
    fun openGameAdvisor(gameCode: String, realMode: Boolean) {
        MultipleGamesPlatform.lobby.getUrl(GAME_ADVISOR_URL_ID, gameCode)
            .subscribe({ url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, { Logger.e(it) })
    }

    /**
     * The state of the game in the big slot that other parts of the screen check.
     */
    class GameContext {
        var isBusy = false
    }

    interface GameContextProvider {
        val gameContext: GameContext
    }

    companion object {
        const val EXTRA_GAME_ID = "gameID"
        const val EXTRA_REAL_MODE = "realMode"
        const val EXTRA_GAME_INFO = "gameInfo"
        const val EXTRA_SKIP_BROKEN_GAME_CHECK = "SKIP_BROKEN_GAME_CHECK_KEY"
        const val EXTRA_SKIP_KRISE_CHECK = "SKIP_KRISE_CHECK_KEY"
        private const val GAME_ADVISOR_URL_ID = "game_advisor"

        @JvmStatic
        fun createIntent(context: Context, launchGameParams: LaunchGameParams): Intent =
            Intent(context, MultipleGamesActivity::class.java)
                .putExtra(EXTRA_GAME_ID, launchGameParams.gameId)
                .putExtra(EXTRA_REAL_MODE, launchGameParams.isRealMode)
                .putExtra(EXTRA_GAME_INFO, launchGameParams.gameInfo)
                .putExtra(EXTRA_SKIP_BROKEN_GAME_CHECK, launchGameParams.skipBrokenGameCheck)
                .putExtra(EXTRA_SKIP_KRISE_CHECK, launchGameParams.skipKriseCheck)
    }
}
