package com.bralevo.middle.data.games

import com.bralevo.middle.data.Repository
import com.bralevo.middle.model.config.lobby.GamesSection
import com.bralevo.middle.model.config.lobby.Section
import com.bralevo.unified.commons.model.GameInfo

/**
 * The games and game categories of the lobby content: a category is a section of the content, a
 * game is one that a games section lists.
 */
class GamesRepository(private val repository: Repository) {

    /**
     * Null when the content has no sections or no section has this key.
     */
    fun getCategory(categoryId: String): Section? = repository.content.sections?.sections?.get(categoryId)

    fun getGame(gameId: String): GameInfo? {
        val listed = repository.content.sections?.sections?.values
            ?.any { it is GamesSection && it.games?.contains(gameId) == true } == true
        // Only the id is set, and every call returns a new object.
        return if (listed) GameInfo().apply { id = gameId } else null
    }
}
