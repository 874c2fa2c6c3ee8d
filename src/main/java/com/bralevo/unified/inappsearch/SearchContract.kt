package com.bralevo.unified.inappsearch

import com.bralevo.unified.common.ICommonNavigator
import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * The in-app game search: a query lists the games whose names hold it; an empty query suggests the
 * games searched for before and the recently played ones.
 */
interface SearchContract {
    interface View {
        /**
         * Read by the presenter as the text currently in the search field.
         */
        val currentQuery: String
        fun showSearchResults(results: List<LobbyGameInfo>)
        /**
         * Both lists come together for an empty query; either may be empty.
         */
        fun showSuggestions(history: List<LobbyGameInfo>, recentlyPlayed: List<LobbyGameInfo>)
        fun showClearButton()
        fun hideClearButton()
        fun clearQuery()
    }

    interface Presenter {
        fun onQueryTextChange(query: String)
        fun onClearButtonClicked()
        fun onSearchItemClicked(gameInfo: LobbyGameInfo)
    }

    interface Navigator : ICommonNavigator
}
