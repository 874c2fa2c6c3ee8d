package com.bralevo.unified.commons.game.user

import com.bralevo.middle.userservice.BrokenGamesInfo
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The player's game side: the play mode (real money or fun) with its changes, and the games left
 * unfinished.
 */
interface UserGameService {
    var isRealMode: Boolean

    /**
     * Emits the mode on each change, true for real money.
     */
    fun gameModeObservable(): Observable<Boolean>

    /**
     * realMode picks which session's broken games are read.
     */
    fun getBrokenGames(realMode: Boolean): Single<BrokenGamesInfo>

    /**
     * Gives null for an empty list of broken games, otherwise its input unchanged.
     */
    fun getFilteredBrokenGames(brokenGamesInfo: BrokenGamesInfo?): BrokenGamesInfo?

    fun killAllWindowSessions()
}
