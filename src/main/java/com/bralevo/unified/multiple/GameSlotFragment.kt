package com.bralevo.unified.multiple

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.bralevo.gameplatform.overlay.Core2GameFragment
import com.bralevo.unified.commons.game.GameContract
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.html.game.HtmlGameFragment

/**
 * One game slot of the multi-game screen: holds the game's screen by its engine, the native game
 * (engine 2) or the HTML game page (HTML5 and live).
 */
class GameSlotFragment : Fragment() {
    /**
     * One id per fragment instance, so child lookups in one slot never reach another slot's game.
     */
    private val containerId = View.generateViewId()

    /**
     * The slot (a MultipleGamesContract layout) this game runs in.
     */
    val layout: Int get() = requireArguments().getInt(ARG_LAYOUT)

    /**
     * The game screen in this slot, when it takes the alerts' buttons.
     */
    val gameView: GameContract.View?
        get() = childFragmentManager.findFragmentById(containerId) as? GameContract.View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A view rebuilt for the same fragment finds its game still attached; adding again would
        // stack a second game.
        if (childFragmentManager.findFragmentById(containerId) != null) return
        // newInstance always puts the game info; a fragment made without it crashes here.
        val gameInfo = requireArguments().getParcelable<LobbyGameInfo>(ARG_GAME_INFO)!!
        val realMode = requireArguments().getBoolean(ARG_REAL_MODE)
        // NGM gets the native fragment; every other engine gets the HTML page.
        val (fragment, tag) = if (gameInfo.engineType == GameEngine.NGM) {
            Core2GameFragment.newInstance(gameInfo.id, realMode) to Core2GameFragment.TAG
        } else {
            HtmlGameFragment.newInstance(gameInfo, realMode) to HtmlGameFragment.TAG
        }
        // commitNow, so gameView finds the child as soon as the view is set up.
        childFragmentManager.beginTransaction().add(containerId, fragment, tag).commitNow()
    }

    companion object {
        private const val ARG_GAME_INFO = "gameInfo"
        private const val ARG_REAL_MODE = "realMode"
        private const val ARG_LAYOUT = "layout"

        @JvmStatic
        fun newInstance(layout: Int, gameInfo: LobbyGameInfo, realMode: Boolean) = GameSlotFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layout)
                putParcelable(ARG_GAME_INFO, gameInfo)
                putBoolean(ARG_REAL_MODE, realMode)
            }
        }
    }
}
