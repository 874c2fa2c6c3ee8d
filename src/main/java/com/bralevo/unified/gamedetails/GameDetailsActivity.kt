/*
 * Shows the details of one lobby game and, when the user picks a game to play, passes that choice
 * back to the calling activity as its result instead of starting the game here. A caller builds
 * the intent with createStartingIntent. onCreate reads the game, the count of opened games and the
 * source, then puts a GameDetailsFragment on screen. Launch requests from the fragments either end
 * in finishWithNewGame, which sets RESULT_OK with the game id and flags, or in a confirmation
 * dialog whose positive answer returns through onAlertButtonClicked. Between onStart and onStop a
 * login subscription closes the screen when the user is no longer logged in.
 */
package com.bralevo.unified.gamedetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevo.game.GameWrapperFactory
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.middle.model.menu.MenuItemWrapperStyle
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.BaseActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.dialogs.fingerprint.FingerprintDialogs
import com.bralevo.unified.externalpage.ExternalPageFragment
import com.bralevo.unified.inappsearch.SearchContract
import com.bralevo.unified.inappsearch.SearchFragment
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.LoginFragmentFactory
import com.bralevo.unified.login.None
import com.bralevo.unified.login.autologin.AutoLoginFragment
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView
import com.bralevo.unified.multiple.MultipleGamesPlatform
import com.bralevo.unified.utils.Utils
import com.bralevo.utils.FeatureHelper
import rx.Subscription
import rx.functions.Action1

class GameDetailsActivity : BaseActivity(), GameDetailsContract.Navigator,
    BaseLoginContract.Navigator, SearchContract.Navigator, AlertButtonListener {

    /**
     * Set only in onCreate when no validation is needed, and dereferenced with !! when the launch
     * confirmation dialog is shown.
     */
    private var lobby: GamesLobbyInterface? = null
    /**
     * Read from the starting intent, with 0 when the extra is absent. Any value above 1 sends
     * every launch through the confirmation dialog instead of finishing straight away.
     */
    private var numberOfOpenedGames: Int = 0
    /**
     * Created in each onStart and cancelled in the matching onStop, so only one subscription
     * exists while the screen is visible.
     */
    private var loginSubscription: Subscription? = null

    companion object {
        private const val EXTRA_GAME_INFO = "game_info"
        const val EXTRA_NUMBER_OF_OPENED_GAMES = "EXTRA_NUMBER_OF_OPENED_GAMES"
        const val GAME_SOURCE = "GAME_SOURCE"

        /**
         * Packs the three extras that onCreate reads back. A null gameInfo is allowed here, but
         * onCreate then finishes at once.
         */
        fun createStartingIntent(
            context: Context?,
            gameInfo: LobbyGameInfo?,
            numberOfOpenedGames: Int = 0,
            gameSource: String
        ): Intent {
            val intent = Intent(context, GameDetailsActivity::class.java)
            intent.putExtra(EXTRA_GAME_INFO, gameInfo)
            intent.putExtra(EXTRA_NUMBER_OF_OPENED_GAMES, numberOfOpenedGames)
            intent.putExtra(GAME_SOURCE, gameSource)

            return intent
        }
    }

    override val fragmentContainerId: Int
        get() = R.id.content_layout

    override val popupFragmentContainerId: Int
        get() = R.id.popup_content_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When validation is pending, no layout or fragment is set up, and lobby stays null.
        if (middleLayer.needValidation()) {
            return
        } else {
            lobby = MultipleGamesPlatform.lobby
        }

        setContentView(R.layout.activity_game_details)
        timeStatusBarView = findViewById(R.id.time_view)

        val gameInfo = intent.getParcelableExtra<LobbyGameInfo?>(EXTRA_GAME_INFO)

        if (gameInfo == null) {
            finish()
            return
        }

        numberOfOpenedGames = intent.getIntExtra(EXTRA_NUMBER_OF_OPENED_GAMES, 0)
        val gameSource = intent.getStringExtra(GAME_SOURCE)!!

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, so the analytics event is not sent twice.
        if (savedInstanceState == null) {
            middleLayer.analytics
                .sendEvent(
                    Events.just("game_info_opened")
                        .withPlaceholder("{gameType}", gameInfo.gameType)
                        .withPlaceholder("{gameName}", gameInfo.name)
                        .withPlaceholder("{game_name}", gameInfo.name)
                )

            replaceFragment(GameDetailsFragment.newInstance(gameInfo, gameSource = gameSource))
        }
    }

    override fun onFingerprintError() {
        showStandardLogin(None)
    }

    override fun runGame(params: LaunchGameParams) {
        // Uses the game carried in params and falls back to a repository lookup by id. If both are
        // null, the call does nothing.
        val gameInfo = params.gameInfo ?: middleLayer.lobbyRepository.getLobbyGame(params.gameId)

        gameInfo?.let { gameInfo ->
            val hasTranslation = middleLayer.gameLayer.hasTranslation(gameInfo, NCGamePlatform.get().lobby.getLanguage(true)).blockingGet()

            val gameVersionsConfig = middleLayer.repository.gameVersionsConfig!!
            val gameInstalledVersion = gameVersionsConfig.getGameEngineVersion(gameInfo.id, gameInfo.engineType)
            // The game counts as current when no engine version is recorded for it, or when the
            // recorded version equals the version its wrapper would download. A recorded version
            // that differs from the download version routes the launch to updateGame.
            val gameVersionIsActual = (gameInstalledVersion == null ||
                    gameInstalledVersion == GameWrapperFactory.getGameWrapper(gameInfo).createDownloadInfo(gameInfo).gameVersion)

            // The opened-games check comes first. With two games open, the dialog appears even if
            // the game lacks a translation or needs an update. Analytics params are not passed to
            // the dialog here.
            if (numberOfOpenedGames > 1) {
                showLaunchGameConfirmationMessage(gameInfo.id, null, params.isRealMode)
            } else if (hasTranslation && gameVersionIsActual) {
                finishWithNewGame(gameInfo.id, params.isRealMode, params.skipBrokenGameCheck, params.skipKriseCheck, params.analyticsParams)
            } else {
                // The screen stays open while the game is updated, and no result is set.
                middleLayer.gameLayer.updateGame(gameInfo, false)
            }
        }
    }

    /**
     * Same confirmation rule as runGame, but always in non-real mode with both skip flags false,
     * and without the translation or version checks.
     */
    override fun runGameForDemo(gameInfo: GameInfo, options: Bundle?, analyticsParams: Map<String, String>?) {
        if (numberOfOpenedGames > 1) {
            showLaunchGameConfirmationMessage(gameInfo.id, null, false)
        } else {
            finishWithNewGame(gameInfo.id, false, false, false, analyticsParams);
        }
    }

    /**
     * Adds the new details fragment on top of the current one instead of replacing it. The event
     * here carries two placeholders, while onCreate sends three.
     */
    override fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView?, gameSource: String) {
        middleLayer.analytics
            .sendEvent(
                Events.just("game_info_opened")
                    .withPlaceholder("{gameType}", gameInfo.gameType)
                    .withPlaceholder("{gameName}", gameInfo.name)
            )
        addFragment(GameDetailsFragment.newInstance(gameInfo, gameSource = gameSource))
    }

    override fun onReconnectionDialogClose() {
        supportFinishAfterTransition()
    }

    override fun closeChangePasswordScreen() {
        // not used
    }

    override fun closeLoginScreen(skipReturnToMainScreen: Boolean) {
        // not used
    }

    override fun closeForgotPasswordScreen() {
        // not used
    }

    override fun closeCurrentScreen() {
        supportFinishAfterTransition()
    }

    override fun enqueueClosingCurrentScreen() {
        supportFinishAfterTransition()
    }

    /**
     * The fingerprint dialog opens only if the connection check passes, otherwise nothing is
     * shown. If fingerprint login fails, onFingerprintError falls back to showStandardLogin.
     */
    override fun showLogin() {
        if (middleLayer.fingerprintLogin.shouldLoginWithNativeFingerprint()) {
            if (checkConnection()) {
                FingerprintDialogs.showCommonLoginDialog(None, false, supportFragmentManager)
            }
        } else {
            showStandardLogin(None)
        }
    }

    /**
     * A feature flag decides whether the login fragment goes into the popup container or the main
     * content container.
     */
    override fun showStandardLogin(afterLoginAction: AfterLoginAction?) {
        val loginFragment = LoginFragmentFactory.newInstance(middleLayer.repository, middleLayer.getUrls, afterLoginAction, null)

        if (FeatureHelper.isLoginPopup(middleLayer)) {
            addPopupFragment(loginFragment)
        } else {
            addFragment(loginFragment)
        }
    }

    override fun showSearch() {
        addFragment(SearchFragment.newInstance())
    }

    override fun navigateToForceUpdateScreen() {
        super.startForceUpdateScreen()
    }

    override fun showSearch(searchText: String?) {
        addFragment(SearchFragment.newInstance(searchText))
    }

    override fun showDeposit() {
        showDeposit(UrlType.DEPOSIT, I18N.get("LOBBY_DEPOSIT_SCREEN_TITLE"))
    }

    override fun goToMainScreen() {
        supportFinishAfterTransition()
    }

    /**
     * Replaces the current content, unlike the other screens opened here, which are added on top.
     */
    override fun showAutoLogin(username: String?, password: String?, temptoken: String?, externalToken: String?, extras: Bundle?) {
        replaceFragment(AutoLoginFragment.newInstance(username, password, temptoken, externalToken, extras))
    }


    /**
     * The caller reads these extras from the result. The analytics map becomes a Bundle. Finishing
     * with a transition lets any shared-element animation run back to the caller.
     */
    private fun finishWithNewGame(
        gameId: String?,
        isRealMode: Boolean,
        skipBrokenGameCheck: Boolean,
        skipKRiseCheck: Boolean,
        analyticsParams: Map<String, String>?
    ) {
        val resultIntent =
            Intent()
        resultIntent.putExtra("gameID", gameId)
        resultIntent.putExtra("realMode", isRealMode)
        resultIntent.putExtra("SKIP_BROKEN_GAME_CHECK_KEY", skipBrokenGameCheck)
        resultIntent.putExtra("SKIP_KRISE_CHECK_KEY", skipKRiseCheck)
        resultIntent.putExtra("Analytic_params", AndroidUtils.mapToBundle(analyticsParams))
        setResult(Activity.RESULT_OK, resultIntent)
        supportFinishAfterTransition()
    }

    /**
     * Puts the id and mode into the dialog's extras so that onAlertButtonClicked can rebuild the
     * launch after the user answers. Requires lobby to be set in onCreate.
     */
    private fun showLaunchGameConfirmationMessage(gameId: String?,
                                                  analyticsParams: Map<String, String>?,
                                                  isRealMode: Boolean) {
        val params = Bundle()
        params.putString("gameID", gameId)
        params.putBoolean("realMode", isRealMode)
        params.putBundle("ANALYTIC_PARAMS", AndroidUtils.mapToBundle(analyticsParams))
        lobby!!.getCommonDialogs().showLaunchGameConfirmationMessage(this, params)
    }


    /**
     * Calls the base handler first. Only a positive answer to the launch confirmation finishes the
     * screen, with both skip flags false and an empty analytics map. Any other button leaves the
     * screen open.
     */
    override fun onAlertButtonClicked(requestId: Int,
                                      buttonType: Int,
                                      extras: Bundle?) {
        super.onAlertButtonClicked(requestId, buttonType, extras)
        // 29: launch game confirmation dialog, 107: positive button
        if (requestId == CommonDialogs.REQUEST_LAUNCH_GAME_CONFIRMATION) {
            if (buttonType == CommonDialogs.BUTTON_POSITIVE) {
                finishWithNewGame(
                    extras!!.getString("gameID"),
                    extras.getBoolean("realMode"), false, false,
                    HashMap()
                )
            }
        }
    }

    /**
     * Any login event whose state is not LoggedIn closes the screen, for example a logout while
     * the details are visible.
     */
    override fun onStart() {
        super.onStart()
        loginSubscription = RxBridge.create(middleLayer.userService.loginEventObservable)
            .subscribe(Action1 { loginEvent ->
                if (loginEvent.loginState != LoginState.LoggedIn) {
                    finish()
                }
            })
    }

    /**
     * Stops login events from reaching a stopped activity. The next onStart subscribes again.
     */
    override fun onStop() {
        super.onStop()
        loginSubscription!!.unsubscribe()
    }

    /**
     * This method and the Navigator members below it have empty bodies, so calls to them have no
     * effect on this screen.
     */
    override fun showMenu() {
        //not used
    }

    override fun openExternalApp(packageName: String) {
        //not used
    }

    override fun showMyAccount() {
        //not used
    }

    override fun showChangePasswordScreen(gameInfo: GameInfo?) {
        //not used
    }

    override fun showForgotPasswordScreen(gameInfo: GameInfo?, userName: String?) {
        //not used
    }

    override fun handlePromotionClick(promotionItem: PromotionItem) {
        //not used
    }

    override fun startGameTour(gameTour: GameTourModel) {
        //not used
    }

    override fun launchApp(checkMaintenancePage: Boolean) {
        //not used
    }

    override fun fireMenuAction(menuItemStyle: MenuItemWrapperStyle) {
        //not used
    }

    override fun showSuccessfulRegistrationMessage() {
        //not used
    }

    override fun startMainScreen() {
        //not used
    }

    override fun runGame(
        gameInfo: LobbyGameInfo,
        gameActivityOptions: Bundle?,
        analyticsParams: Map<String, String>?,
        gameTour: GameTourModel?
    ) {
        //not used
    }
}
