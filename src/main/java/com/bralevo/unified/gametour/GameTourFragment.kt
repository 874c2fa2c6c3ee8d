package com.bralevo.unified.gametour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.common.GameItemCallbackWithPresenter
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.fixedcolumns.GamesSection
import com.bralevo.unified.recycler.SectionableRecyclerAdapter

/**
 * The game tour screen: the tour's games as tiles with their play buttons, and a button that
 * starts the tour. The hosting activity is its navigator.
 */
class GameTourFragment : Fragment(), GameTourContract.View {
    private lateinit var presenter: GameTourPresenter
    /**
     * Kept for the fragment's life, and attached again to each new view.
     */
    private val adapter = SectionableRecyclerAdapter(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val middleLayer = (requireContext().applicationContext as LobbyApplication).middleLayer
        // The hosting activity must implement the Navigator, or the cast throws. The tour argument
        // is required, and a missing one throws at the cast.
        presenter = GameTourPresenter(this, requireActivity() as GameTourContract.Navigator, middleLayer, SOURCE,
                requireArguments().getSerializable(ARG_GAME_TOUR) as GameTourModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_game_tour, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.game_tour_games).apply {
            // The same column count as the fixed-column categories.
            layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.opened_category_fixed_columns_type_columns))
            adapter = this@GameTourFragment.adapter
        }
        view.findViewById<View>(R.id.game_tour_start).setOnClickListener { presenter.startTourClicked() }
    }

    override fun onResume() {
        super.onResume()
        // The presenter is told on every resume, not only on the first.
        presenter.onResume()
    }

    override fun showGames(games: List<LobbyGameInfo>) {
        val middleLayer = (requireContext().applicationContext as LobbyApplication).middleLayer
        // Without a configured tile style, the default Style is used.
        val style = middleLayer.repository.commonStyles.getConfigStyle(TILE_STYLE) ?: com.bralevo.middle.model.config.lobby.style.Style()
        // Cleared first, so a repeated call replaces the games instead of adding a second section.
        adapter.clearSections()
        // SOURCE tags launches from these tiles as coming from the game tour.
        adapter.addSection(GamesSection(context, middleLayer, games.toMutableList(), GameItemCallbackWithPresenter(presenter), style, SOURCE, withPlayButtons = true))
    }

    companion object {
        const val SOURCE = "game_tour"
        private const val ARG_GAME_TOUR = "gameTour"
        /**
         * The key of the tiles' style in the common styles.
         */
        private const val TILE_STYLE = "tile:game_tour"

        fun newInstance(gameTour: GameTourModel) = GameTourFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_GAME_TOUR, gameTour) }
        }
    }
}
