package com.bralevo.unified.inappsearch

import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.common.BasePresenterWithGameItem
import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * Finds the lobby's games by name (case ignored) and keeps the games opened from the results, the
 * latest first, as the search history of the app's run. Opening a game shows its details.
 */
class SearchPresenter(view: SearchContract.View, navigator: SearchContract.Navigator, middleLayer: MiddleLayer) :
        BasePresenterWithGameItem<SearchContract.View, SearchContract.Navigator>(view, navigator, middleLayer, SOURCE),
        SearchContract.Presenter {

    override fun onQueryTextChange(query: String) {
        // Spaces alone count as blank and show suggestions; history ids no longer in the lobby
        // drop out.
        if (query.isBlank()) {
            view.hideClearButton()
            val games = middleLayer.lobbyRepository
            view.showSuggestions(history.mapNotNull { games.getLobbyGame(it) }, games.getRecentlyPlayedGames())
        } else {
            view.showClearButton()
            // Trimmed, so " slots " finds "Slots"; contains(text, true) ignores case.
            val text = query.trim()
            view.showSearchResults(middleLayer.lobbyRepository.getLobbyGames().filter { it.name?.contains(text, true) == true })
        }
    }

    override fun onClearButtonClicked() {
        view.clearQuery()
    }

    override fun onSearchItemClicked(gameInfo: LobbyGameInfo) {
        // A game without an id is neither recorded nor opened.
        val id = gameInfo.id ?: return
        // history is shared by every presenter for the app's run; removing before inserting keeps
        // each id once, latest first.
        synchronized(history) {
            history.remove(id)
            history.add(0, id)
        }
        navigator?.showGameDetails(gameInfo, null, source)
    }

    companion object {
        const val SOURCE = "search"
        private val history = ArrayList<String>()
    }
}
