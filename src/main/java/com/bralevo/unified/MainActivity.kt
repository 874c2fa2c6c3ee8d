package com.bralevo.unified

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.bralevo.game.download.GameState
import com.bralevo.middle.Lobby
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.middle.model.config.lobby.GamesSection
import com.bralevo.middle.model.menu.MenuItemWrapperStyle
import com.bralevo.unified.common.ICommonNavigator
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.menu.ActionData
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.bralevo.unified.debug.DebugWindow
import com.bralevo.unified.dialogs.fingerprint.FingerprintDialogs
import com.bralevo.unified.externalpage.ExternalPageFragment
import com.bralevo.unified.gamedetails.GameDetailsActivity
import com.bralevo.unified.gametour.GameTourContract
import com.bralevo.unified.gametour.GameTourFragment
import com.bralevo.unified.header.HeaderView
import com.bralevo.unified.inappsearch.SearchContract
import com.bralevo.unified.inappsearch.SearchFragment
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.LoginFragmentFactory
import com.bralevo.unified.login.None
import com.bralevo.unified.login.autologin.AutoLoginFragment
import com.bralevo.unified.main.MainScreenFragment
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView
import com.bralevo.unified.promotions.PromotionsFragment
import com.bralevo.unified.submenu.SubmenuContract
import com.bralevo.unified.submenu.SubmenuFragment
import com.bralevo.unified.view.TimeStatusBarView
import com.bralevo.utils.FeatureHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The lobby shell: the status-bar clock, the header, the screen container and the popup container
 * above it. It is the navigator of the screens it hosts (pages, login, search, submenus, game
 * tours, promotions); game details open in their own activity, which hands back the game to run.
 */
class MainActivity : BaseActivity(), ICommonNavigator, BaseLoginContract.Navigator,
    SearchContract.Navigator, SubmenuContract.Navigator, GameTourContract.Navigator,
    PromotionsFragment.Navigator {

    companion object {
        /**
         * The request code for the game details screen. onActivityResult acts only on results that
         * carry it.
         */
        const val REQUEST_GAME_DETAILS = 301
        /**
         * The game source reported for games launched from a menu or promotion action.
         */
        private const val MENU_GAME_SOURCE = "menu"
    }

    /**
     * Kept so onDestroy can dispose it. It stays null when onCreate returns early.
     */
    private var userStateSubscription: Disposable? = null

    override val fragmentContainerId: Int
        get() = R.id.content_layout

    override val popupFragmentContainerId: Int
        get() = R.id.popup_content_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has already sent the user to the splash screen and finished this one.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_main)
        timeStatusBarView = findViewById<TimeStatusBarView>(R.id.time_view)

        val header = findViewById<HeaderView>(R.id.main_header)
        header.setModes(HeaderView.MODE_MENU or HeaderView.MODE_SEARCH or HeaderView.MODE_LOGIN or HeaderView.MODE_DEPOSIT)
        header.setOnMenuClickListener { showMenu() }
        // In debug builds a long press on the menu button opens the debug menu.
        if (middleLayer.lobby.isCheatsEnabled(this)) {
            header.findViewById<View>(R.id.header_menu_button).setOnLongClickListener {
                DebugWindow.show(supportFragmentManager)
                true
            }
        }
        header.setOnSearchClickListener { showSearch(null) }
        header.setOnLoginClickListener { showLogin() }
        header.setOnDepositClickListener { showDeposit() }
        // distinctUntilChanged passes on only changes of the logged-in flag, so repeated user
        // states do not ask for the balance again. Updates reach the header on the main thread.
        userStateSubscription = middleLayer.userService.userStateObservable
            .map { it.isLoggedIn }.distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loggedIn ->
                header.setLoggedIn(loggedIn)
                // Once logged in, the balance is asked for; the header rows show it.
                if (loggedIn) middleLayer.userService.getRealGameBalance()
            }
        // Only on a fresh start. After a restore, the fragment manager brings the screens back
        // itself, and adding them again would stack a second main screen.
        if (savedInstanceState == null) {
            replaceFragment(MainScreenFragment())
            // Until the user says to be of age, the lobby asks first (BaseActivity records the answer).
            if (!middleLayer.settings.isAgeVerified) middleLayer.lobby.commonDialogs.showAgeCheck(this)
        }
        // A page that Lobby.openUrl opens in a screen of its own.
        val pageUrl = intent.getStringExtra(Lobby.EXTRA_PAGE_URL)
        // Skipped on restore for the same reason, since the page fragment comes back with the
        // other screens.
        if (savedInstanceState == null && pageUrl != null) {
            if (intent.getBooleanExtra(Lobby.EXTRA_PAGE_FROM_GAME, false)) {
                // A game's page: the page shows the clock in place of the clock bar.
                timeStatusBarView?.visibility = View.GONE
                timeStatusBarView = null
                addFragment(ExternalPageFragment.forSampleUrl(intent.getStringExtra(Lobby.EXTRA_PAGE_TITLE).orEmpty(), pageUrl, true))
            } else {
                addFragment(ExternalPageFragment.builderWithBack()
                    .withTitle(intent.getStringExtra(Lobby.EXTRA_PAGE_TITLE))
                    .withUrl(pageUrl)
                    .withQuery(intent.getBundleExtra(Lobby.EXTRA_PAGE_QUERY))
                    .openNewWindowUrlInExternalBrowser(intent.getBooleanExtra(Lobby.EXTRA_PAGE_NEW_WINDOW_IN_BROWSER, false))
                    .build())
            }
        }
    }

    override fun onDestroy() {
        // Disposed before the superclass teardown, so the header gets no updates after this point.
        userStateSubscription?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The game details screen hands back the game the user chose to launch.
        val gameId = data?.getStringExtra("gameID")
        if (requestCode == REQUEST_GAME_DETAILS && resultCode == Activity.RESULT_OK && gameId != null) {
            // Each analytics extra becomes a map entry, with a missing string becoming empty.
            // Without the bundle, the map is null.
            val analytics = data.getBundleExtra("Analytic_params")
            // Missing boolean extras default to false, so such a result launches with realMode
            // false and neither check skipped.
            runGame(LaunchGameParams(gameId, data.getBooleanExtra("realMode", false),
                data.getBooleanExtra("SKIP_BROKEN_GAME_CHECK_KEY", false),
                data.getBooleanExtra("SKIP_KRISE_CHECK_KEY", false),
                analytics?.keySet()?.associateWith { analytics.getString(it).orEmpty() }))
        }
    }

    override fun runGame(launchGameParams: LaunchGameParams) {
        // The middle layer runs first because it fills in gameInfo, which the next line reads.
        middleLayer.runGame(this, launchGameParams)
        // The middle layer fills in the game's info only for a game of the lobby, which it started.
        launchGameParams.gameInfo?.let { middleLayer.lobbyRepository.addRecentlyPlayedGame(it.id) }
    }

    /** A tour's game for real: launched if it is on the device, else its details (where it is fetched). */
    override fun runGame(gameInfo: LobbyGameInfo, gameActivityOptions: Bundle?,
                         analyticsParams: Map<String, String>?, gameTour: GameTourModel?) {
        // The tour source comes first in the map, so an analytics entry with the same key
        // overrides it. Null analytics add nothing.
        runGameForReal(gameInfo.id, mapOf("{game_source}" to GameTourFragment.SOURCE) + analyticsParams.orEmpty())
    }

    override fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView?, source: String) {
        // Started for a result, so the chosen game comes back through onActivityResult.
        startActivityForResult(
            GameDetailsActivity.createStartingIntent(this, gameInfo, gameSource = source),
            REQUEST_GAME_DETAILS
        )
    }

    override fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView?, gameTour: GameTourModel, source: String) {
        showGameDetails(gameInfo, view, source)
    }

    /** A started tour plays its first game for fun if it is on the device, else shows its details with the tour. */
    override fun startGameTour(gameTour: GameTourModel) {
        // Only the first suggested game counts. An empty tour, or one whose first game is not in
        // the lobby, does nothing.
        val game = gameTour.suggestedGames.firstOrNull()?.let { middleLayer.lobbyRepository.getLobbyGame(it) } ?: return
        // An installed game launches at once. Any other state leads to the details screen instead.
        if (middleLayer.gameLayer.getGameState(game) == GameState.Installed) {
            runGame(LaunchGameParams(game.id, analyticsParams = mapOf("{game_source}" to GameTourFragment.SOURCE)))
        } else {
            showGameDetails(game, null, gameTour, GameTourFragment.SOURCE)
        }
    }

    override fun goToMainScreen() {
        replaceAllFragments(MainScreenFragment())
    }

    override fun closeCurrentScreen() {
        // Pops only the top screen. With an empty back stack, nothing happens.
        supportFragmentManager.popBackStack()
    }

    override fun showMenu() {
        // The brand's menu, its items filtered by the chat type.
        val content = middleLayer.repository.menuConfig.menuStyle?.menuContent.orEmpty()
        // toBlocking waits on this thread for the first filtered list. Items without an id are
        // left out of the menu.
        val items = getChatFilterFunction().call(content.values.toList()).toBlocking().first()
        addFragment(SubmenuFragment.newMenuInstance(items.mapNotNull { it.id }))
    }

    override fun showSearch(searchText: String?) {
        addFragment(SearchFragment.newInstance(searchText))
    }

    override fun showLogin() {
        // With native fingerprint login, nothing opens unless checkConnection passes.
        if (middleLayer.fingerprintLogin.shouldLoginWithNativeFingerprint()) {
            if (checkConnection()) {
                FingerprintDialogs.showCommonLoginDialog(None, false, supportFragmentManager)
            }
        } else {
            showStandardLogin(None)
        }
    }

    /** Shows the given login screen, as a popup when the brand wants a login popup. */
    fun showLogin(loginFragment: Fragment) {
        // The same fragment goes either to the popup container or to the screen container, so
        // callers need not know which.
        if (FeatureHelper.isLoginPopup(middleLayer)) {
            addPopupFragment(loginFragment)
        } else {
            addFragment(loginFragment)
        }
    }

    override fun showStandardLogin(afterLoginAction: AfterLoginAction?) {
        showLogin(LoginFragmentFactory.newInstance(middleLayer.repository, middleLayer.getUrls, afterLoginAction, null))
    }

    override fun showAutoLogin(username: String?, password: String?, temptoken: String?, externalToken: String?, extras: Bundle?) {
        replaceFragment(AutoLoginFragment.newInstance(username, password, temptoken, externalToken, extras))
    }

    override fun onFingerprintError() {
        // A failed fingerprint falls back to the standard login.
        showStandardLogin(None)
    }

    override fun closeLoginScreen(skipReturnToMainScreen: Boolean) {
        // Skipping keeps the screens below the login. Otherwise the stack resets to the main
        // screen.
        if (skipReturnToMainScreen) closeCurrentScreen() else goToMainScreen()
    }

    override fun closeForgotPasswordScreen() {
        closeCurrentScreen()
    }

    override fun closeChangePasswordScreen() {
        closeCurrentScreen()
    }

    override fun showChangePasswordScreen(gameInfo: GameInfo?) {
        // not part of this code
    }

    override fun showForgotPasswordScreen(gameInfo: GameInfo?, userName: String?) {
        // not part of this code
    }

    override fun showDeposit() {
        showDeposit(UrlType.DEPOSIT, I18N.get("LOBBY_DEPOSIT_SCREEN_TITLE"))
    }

    override fun navigateToForceUpdateScreen() {
        startForceUpdateScreen()
    }

    override fun launchApp(checkMaintenancePage: Boolean) {
        startSplashScreen(checkMaintenancePage)
    }

    override fun onReconnectionDialogClose() {
        // Closing the reconnection dialog ends this activity.
        finish()
    }

    override fun fireMenuAction(menuItemStyle: MenuItemWrapperStyle) {
        val data = menuItemStyle.menuItemWrapperActionData
        // A menu item with a submenu style opens that submenu and never fires its own action.
        if (data?.submenuStyle != null) {
            addFragment(SubmenuFragment.newInstance(menuItemStyle.id))
        } else {
            fireAction(menuItemStyle.action, data)
        }
    }

    override fun handlePromotionClick(promotionItem: PromotionItem) {
        fireAction(promotionItem.action, promotionItem.actionData)
    }

    override fun openExternalApp(packageName: String) {
        // Does nothing when no app with that package can be launched.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
    }

    /** Does what a menu item or a promotion stands for. */
    private fun fireAction(action: Action?, data: ActionData?) {
        // A null or unlisted action does nothing. Each listed action that needs a field of data
        // also does nothing when data or that field is null.
        when (action) {
            Action.OpenUrl -> data?.url?.let { openUrl(ExternalPageParams(it), false) }
            Action.OpenUrlInBrowser, Action.OpenExternalUrl -> data?.url?.let { openUrlInBrowser(it) }
            // Menu and promotion games run for real, with the menu game source.
            Action.LaunchGame -> data?.gameId?.let { runGameForReal(it, mapOf("{game_source}" to MENU_GAME_SOURCE)) }
            Action.OpenApp -> data?.appPackageName?.let { openExternalApp(it) }
            Action.Login, Action.OpenLogin -> showLogin()
            Action.OpenCashier -> showDeposit()
            Action.OpenChat -> openChat()
            Action.OpenPromotions -> addFragment(PromotionsFragment())
            // The tour of a lobby section's games.
            Action.OpenGameTour -> (data?.categoryId?.let { middleLayer.gamesRepository.getCategory(it) } as? GamesSection)?.games
                ?.let { addFragment(GameTourFragment.newInstance(GameTourModel(it))) }
            // Only a category that is a GamesSection yields games for a tour. Any other category
            // does nothing.
            Action.Share -> showShareDialog()
            else -> {}
        }
    }
}
