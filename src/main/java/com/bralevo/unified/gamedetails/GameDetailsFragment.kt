package com.bralevo.unified.gamedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevo.unified.R
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.header.HeaderFragment

/**
 * The details page of one game, under the lobby header.
 */
class GameDetailsFragment : HeaderFragment<GameDetailsContract.Presenter, GameDetailsContract.Navigator>(), GameDetailsContract.View {

    /**
     * The name this screen is reported under.
     */
    override val screenName: String
        get() = "game_details"

    /**
     * The game info and source must be in the arguments, which Builder always sets. The !! throws
     * otherwise. The tour may be null. A navigator must be attached.
     */
    override fun createPresenter(savedInstanceState: Bundle?): GameDetailsContract.Presenter {
        val args = requireArguments()
        return GameDetailsPresenter(this, navigator!!, middle, args.getParcelable(ARG_GAME_INFO)!!,
                args.getSerializable(ARG_GAME_TOUR) as GameTourModel?, args.getString(ARG_GAME_SOURCE)!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_game_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter exists from creation, before the view has buttons.
        view.findViewById<View>(R.id.game_details_play_real).setOnClickListener { presenter!!.onPlayForRealClicked() }
        view.findViewById<View>(R.id.game_details_play_fun).setOnClickListener { presenter!!.onPlayForFunClicked() }
        view.findViewById<View>(R.id.game_details_start_tour).setOnClickListener { presenter!!.onStartTourClicked() }
    }

    override fun showGame(gameInfo: LobbyGameInfo, isLoggedIn: Boolean, hasGameTour: Boolean) {
        // The game's name is a localization key, used for both the header and the name line.
        headerView.setTitle(I18N.get(gameInfo.name))
        requireViewById<TextView>(R.id.game_details_name).text = I18N.get(gameInfo.name)
        // A game without a type shows an empty line.
        requireViewById<TextView>(R.id.game_details_type).text = gameInfo.gameType.orEmpty()
        // A logged-out user sees the login label, matching the presenter, which sends that click
        // to the login.
        requireViewById<TextView>(R.id.game_details_play_real).text =
                I18N.get(if (isLoggedIn) "LOBBY_GAME_DETAILS_PLAY_REAL" else "LOBBY_BUTTON_LOGIN")
        requireViewById<TextView>(R.id.game_details_play_fun).text = I18N.get("LOBBY_GAME_DETAILS_PLAY_FUN")
        requireViewById<TextView>(R.id.game_details_start_tour).apply {
            text = I18N.get("LOBBY_GAME_TOUR_START")
            // GONE, not INVISIBLE, so the layout leaves no gap without a tour.
            visibility = if (hasGameTour) View.VISIBLE else View.GONE
        }
    }

    private class Builder(private val gameInfo: LobbyGameInfo, private val gameTour: GameTourModel?, private val gameSource: String) :
            HeaderFragment.Builder<GameDetailsFragment>() {
        override fun createFragment() = GameDetailsFragment()

        override fun setupArgs(args: Bundle) {
            // The header's own arguments are set first. The game's arguments are added to them.
            super.setupArgs(args)
            args.putParcelable(ARG_GAME_INFO, gameInfo)
            args.putSerializable(ARG_GAME_TOUR, gameTour)
            args.putString(ARG_GAME_SOURCE, gameSource)
        }
    }

    companion object {
        private const val ARG_GAME_INFO = "gameInfo"
        private const val ARG_GAME_TOUR = "gameTour"
        private const val ARG_GAME_SOURCE = "gameSource"

        /**
         * gameSource follows the defaulted gameTour, so callers that leave out the tour must name
         * gameSource.
         */
        fun newInstance(gameInfo: LobbyGameInfo, gameTour: GameTourModel? = null, gameSource: String): GameDetailsFragment =
                Builder(gameInfo, gameTour, gameSource).withBack().build()
    }
}
