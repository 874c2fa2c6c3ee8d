package com.bralevo.game

import com.bralevo.game.ngm.NGMGamesWrapper
import com.bralevo.game.web.Html5GameWrapper
import com.bralevo.game.web.LiveGameWrapper
import com.bralevo.game.web.SGAGameWrapper
import com.bralevo.unified.commons.model.GameInfo

/**
 * Picks the wrapper of a game's engine; one wrapper serves every game of its engine.
 */
object GameWrapperFactory {
    val wrappers: List<GameWrapper> = listOf(NGMGamesWrapper(), Html5GameWrapper(), LiveGameWrapper(), SGAGameWrapper())

    /**
     * The first wrapper whose engine matches is used; an unknown engine throws rather than
     * returning null.
     */
    @JvmStatic
    fun getGameWrapper(gameInfo: GameInfo): GameWrapper =
        wrappers.firstOrNull { it.engineType == gameInfo.engineType }
            ?: throw IllegalArgumentException("No game wrapper for engine ${gameInfo.engineType}")
}
