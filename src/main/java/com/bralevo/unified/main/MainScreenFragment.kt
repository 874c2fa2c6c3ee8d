package com.bralevo.unified.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.common.BasePresenterWithGameItem
import com.bralevo.unified.common.GameItemCallbackWithPresenter
import com.bralevo.unified.common.ICommonNavigator
import com.bralevo.unified.main.openedcategory.fixedcolumns.GamesSection
import com.bralevo.unified.recycler.SectionableRecyclerAdapter
import com.bralevo.middle.model.config.lobby.GamesSection as GamesContent

/**
 * The lobby's main screen: the content's game sections in their order, each in its style; a tile
 * opens its game's details.
 */
class MainScreenFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val middle = (requireContext().applicationContext as LobbyApplication).middleLayer
        // An anonymous presenter gives the tiles the shared game-item handling, tagged with this
        // screen's source.
        val presenter = object : BasePresenterWithGameItem<MainScreenFragment, ICommonNavigator>(
                this, activity as? ICommonNavigator, middle, SOURCE) {}
        // The saved state lets the adapter restore its sections' state.
        val adapter = SectionableRecyclerAdapter(savedInstanceState)
        val sections = middle.repository.content.sections
        val lobbyGames = middle.lobbyRepository.lobbyGames.associateBy { it.id }
        // The content's order sets the sections' order; ids with no section, or not a games
        // section, are skipped.
        for (id in sections?.order.orEmpty()) {
            val content = sections?.sections?.get(id) as? GamesContent ?: continue
            // Games unknown to the lobby drop out; the rest keep the content's order.
            val games = content.games.orEmpty().mapNotNull { lobbyGames[it] }
            // An unknown style id falls back to a default Style.
            val style = middle.repository.styles[content.styleId] ?: Style()
            adapter.addSection(GamesSection(context, middle, games.toMutableList(), GameItemCallbackWithPresenter(presenter), style, SOURCE))
        }
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }

    companion object {
        const val SOURCE = "lobby"
    }
}
