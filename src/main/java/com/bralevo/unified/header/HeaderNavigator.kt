package com.bralevo.unified.header

import com.bralevo.unified.commons.model.GameInfo

/**
 * What the header's buttons open; the activity hosting a header screen implements it.
 */
interface HeaderNavigator {
    fun showMenu()

    fun showSearch(searchText: String?)

    fun showLogin()

    /**
     * Null when registration is not tied to a game, as from the sub-header's join button.
     */
    fun showRegistration(gameInfo: GameInfo?)

    fun showDeposit()
}
