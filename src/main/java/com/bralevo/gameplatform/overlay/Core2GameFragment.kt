package com.bralevo.gameplatform.overlay

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.gameplatform.R
import com.bralevo.gameplatform.component.ComponentProvider
import com.bralevo.gameplatform.component.CoreManager
import com.bralevo.gameplatform.component.GameConfig
import com.bralevo.gameplatform.component.NetworkManager
import com.bralevo.gameplatform.component.Regulation
import com.bralevo.gameplatform.dynamicload.ModulesProvider
import com.bralevo.gameplatform.overlay.view.game.GameMenuView
import com.bralevo.nativeclient.game.IGameCore
import com.bralevo.nativeclient.utils.DexClassLoaderProvider
import de.greenrobot.event.EventBus
import playn.android.GameSupportFragment

/**
 * A native (NGM) game with its overlay: creates the game's core class by name and starts it with
 * the balance, and puts the game bars (GameMenuView) over its game view.
 */
class Core2GameFragment : GameSupportFragment(), ComponentProvider, CoreManager, NetworkManager {
    /**
     * Each fragment has its own pair of buses, so events posted for one game never reach another
     * game's overlay.
     */
    private val eventBus = EventBus()
    private val debugEventBus = EventBus()
    private lateinit var gameConfig: GameConfig
    private lateinit var regulation: Regulation
    /**
     * Null until onViewCreated creates it, and null again once the view is destroyed.
     */
    private var core: IGameCore? = null
    var gameMenuView: GameMenuView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val platform = NCGamePlatform.get()
        // This argument is required; newInstance always sets it, and a fragment created any other
        // way fails here.
        val gameId = requireArguments().getString(ARG_GAME_ID)!!
        // gameConfig and regulation are set only here, so calling their getters before onCreate
        // throws UninitializedPropertyAccessException.
        gameConfig = GameConfig(GameConfig.Settings(gameId, platform.isTableGame(gameId)))
        regulation = Regulation(platform.lobby.regulationType, platform.lobby.licenseeSettings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            (inflater.inflate(R.layout.game_menu_view, container, false) as ViewGroup).apply {
                // Added at index 0 so the game view is drawn under the bars that the inflated
                // layout already holds.
                addView(gameView().apply { id = R.id.game_view }, 0)
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val platform = NCGamePlatform.get()
        val realMode = requireArguments().getBoolean(ARG_REAL_MODE)
        val menu = GameMenuView(childFragmentManager, view, requireContext(), this)
        menu.setPlayingMode(realMode)
        menu.registerBusEventHandler(eventBus)
        gameMenuView = menu

        val gameId = gameConfig.settings.gameCode
        // The module is loaded first because the core class may live only in the game's dex, which
        // this class loader cannot see until it is added.
        ModulesProvider.loadModule(gameId, requireActivity())
        core = Class.forName(platform.getCoreClass(gameId), true, DexClassLoaderProvider.getInstance().dexClassLoader)
                .newInstance() as IGameCore
        // Fun play always starts with FUN_BALANCE, and only the real balance is shown in the menu.
        val balance = if (realMode) platform.lobby.balance else FUN_BALANCE
        if (realMode) menu.setBalance(balance)
        core!!.start(balance)
    }

    override fun onStart() {
        super.onStart()
        gameMenuView?.onActivityStart()
    }

    override fun onStop() {
        // The menu stops before the fragment does, and it starts only after super.onStart.
        gameMenuView?.onActivityStop()
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        gameMenuView?.onActivityConfigurationChanged()
    }

    override fun onDestroyView() {
        gameMenuView?.let {
            // The handler is unregistered before the menu and core go, so that no events reach
            // them while they are being torn down.
            it.unregisterBusEventHandler(eventBus)
            it.onActivityDestroy()
        }
        core?.destroy()
        // Cleared so that a recreated view builds and starts a new core rather than reusing this
        // one.
        core = null
        super.onDestroyView()
    }

    override fun getEventBus(): EventBus = eventBus

    override fun getDebugEventBus(): EventBus = debugEventBus

    override fun getGameConfig(): GameConfig = gameConfig

    override fun getRegulation(): Regulation = regulation

    /**
     * The fragment itself serves as the core manager and the network manager for the cheats.
     */
    override fun getCoreManager(): CoreManager = this

    override fun getNetworkManager(): NetworkManager = this

    companion object {
        const val TAG = "Core2GameFragment"
        private const val ARG_GAME_ID = "gameId"
        private const val ARG_REAL_MODE = "realMode"
        private const val FUN_BALANCE = 100000L

        @JvmStatic
        fun newInstance(gameId: String, realMode: Boolean) = Core2GameFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_GAME_ID, gameId)
                putBoolean(ARG_REAL_MODE, realMode)
            }
        }
    }
}
