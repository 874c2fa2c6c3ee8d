/*
 * Serves as the shared base for the lobby's screens. On creation it sends the user to the splash
 * screen when the middle layer still needs validation; otherwise it takes the repository, settings
 * and services from the application's middle layer and keeps them for the life of the screen.
 * onResume and onPause switch the reconnection, reality check, window session, engagement, waiting
 * message and download error handlers on and off as a pair, while onStart and onStop own the
 * subscriptions that drive the status bar clock. Screen content moves through a main container and
 * a popup container via add and replace helpers, which can require a live connection, a resumed
 * screen or both before they commit. Alert buttons come back through one handler that routes them
 * by request id to the manager that owns each dialog.
 */
package com.bralevo.unified

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bralevo.game.GameWrapperFactory
import com.bralevo.game.download.GameState
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.data.Repository
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.middle.features.chat.ChatType
import com.bralevo.middle.model.config.lobby.LobbyCommonStyles
import com.bralevo.middle.model.config.lobby.LobbyStyles
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.middle.model.menu.MenuItemWrapperStyle
import com.bralevo.middle.ratemyapp.RateMyAppController
import com.bralevo.middle.realitycheck.RealityCheck
import com.bralevo.middle.reconnection.BaseReconnectionManager
import com.bralevo.middle.sdk.freshchat.FreshChatWrapper
import com.bralevo.middle.settings.Settings
import com.bralevo.middle.ums.UmsService
import com.bralevo.middle.userservice.UserService
import com.bralevo.middle.windowsession.WindowSessionManager
import com.bralevo.unified.chat.ChatFragment
import com.bralevo.unified.common.ICommonNavigator
import com.bralevo.unified.common.LockBackButtonInterface
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.IMSEngagementMessagesListener
import com.bralevo.unified.commons.ReconnectionManager
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.WaitingMessagesManager
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.dialogs.AlertUrlListener
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.GameLauncher
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.RegulationType
import com.bralevo.unified.commons.model.windowsession.WindowSessionNotification
import com.bralevo.unified.commons.utils.AndroidBug5497Workaround
import com.bralevo.unified.commons.utils.SupportFragmentManagerHelper
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.commons.webkit.ExternalPageNavigator
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.bralevo.unified.commons.webkit.WebviewPermissionHandler
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.dialogs.alert.AlertDialogFragmentSupport
import com.bralevo.unified.externalpage.ExternalPageContract
import com.bralevo.unified.externalpage.ExternalPageFragment
import com.bralevo.unified.game.download.GameDownloadErrorHelper
import com.bralevo.unified.header.ChatNavigator
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.submenu.SubmenuFragment
import com.bralevo.unified.update.UpdateActivity
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.Utils
import com.bralevo.unified.view.TimeStatusBarView
import com.bralevo.utils.FeatureHelper
import io.reactivex.disposables.Disposable
import java.util.Date
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Subclasses supply the two container ids. The interfaces are answered here, so dialogs, web
 * pages, game launches and chat can call back into the screen without knowing its concrete class.
 */
abstract class BaseActivity : AppCompatActivity(), ReconnectionManager.ReconnectionListener,
    AlertButtonListener, AlertUrlListener, GameLauncher, IMSEngagementMessagesListener,
    ExternalPageNavigator, LockBackButtonInterface, ExternalPageContract.Navigator,
    WebviewPermissionHandler.ContextProvider, ChatNavigator {

    companion object {
        /**
         * Reuses the download error helper's request id, so onAlertButtonClicked can recognise the
         * buttons of the dialogs that helper shows.
         */
        protected const val ALERT_ID_GAME_DOWNLOAD_ERROR = GameDownloadErrorHelper.REQUEST_ID
        /**
         * openChat passes this name with popStack true. Any earlier chat entry, and everything
         * above it on the back stack, is popped before the new chat screen is pushed under the
         * same name.
         */
        private const val CHAT_FRAGMENT_STACK_NAME = "chatFragment"
        private const val FM_SHARE = "DialogShare"
    }

    /**
     * May be null; onStart applies it to the clock view only when it is present.
     */
    private var commonStyles: LobbyCommonStyles? = null
    /**
     * Registered recursively in onCreate, so it also tracks child fragments;
     * removeLastTargetFragment and removeAllAlertDialogFragments query it.
     */
    private lateinit var fragmentManagerHelper: SupportFragmentManagerHelper

    protected lateinit var middleLayer: MiddleLayer

    /**
     * A new composite is made in each onStart that shows the clock and is unsubscribed in onStop.
     * RxJava 1 unsubscribes anything added to an already unsubscribed composite, which is why a
     * fresh one is needed per start.
     */
    private var subscriptions: CompositeSubscription? = null
    /**
     * Handle to the latest live server time stream, kept so checkServerTimeSetting can drop it
     * from the composite before subscribing again.
     */
    private var liveServerTimeSubscription: Subscription? = null
    /**
     * RxJava 2 handle, subscribed in onResume and disposed in onPause, so download error dialogs
     * appear only while the screen is resumed.
     */
    private var downloadErrors: Disposable? = null
    /**
     * These fields are assigned only after the redirect check in onCreate passes, so they may be
     * read only on that path.
     */
    private lateinit var lobbyStyles: LobbyStyles
    private lateinit var userService: UserService
    private lateinit var settings: Settings
    private lateinit var reconnectionManager: BaseReconnectionManager
    private lateinit var windowSessionManager: WindowSessionManager
    private lateinit var umsService: UmsService
    private lateinit var waitingMessagesManager: WaitingMessagesManager
    private lateinit var realityCheck: RealityCheck
    private lateinit var repository: Repository

    /**
     * Subclasses override this with true to stay open and restore their state even when the middle
     * layer still needs validation.
     */
    protected open val ignoreMiddleLayerInitError: Boolean = false
    /**
     * Assigned by subclasses; every use is null safe, so a screen without a clock view skips all
     * clock work.
     */
    protected var timeStatusBarView: TimeStatusBarView? = null

    /**
     * Starts true, becomes false in onPause and true again in onResume. It gates back handling,
     * the named add, replacements without force and the no connection alert.
     */
    protected var resumed = true
    /**
     * When true, onBackPressed drops the default back action once the current fragment has
     * declined the press.
     */
    protected var isBackButtonLocked = false

    override fun lockBackButton(backButtonLocked: Boolean) {
        isBackButtonLocked = backButtonLocked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast requires the application to be LobbyApplication and throws otherwise.
        middleLayer = (application as LobbyApplication).middleLayer

        val needRedirectToSplashScreen = middleLayer.needValidation() && !ignoreMiddleLayerInitError

        // Registered before super.onCreate, so fragments the system restores during super.onCreate
        // are reported to the helper as well.
        fragmentManagerHelper = SupportFragmentManagerHelper()
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentManagerHelper, true)

        // On a redirect the saved state is withheld, so no saved fragments are recreated for a
        // screen that is about to finish.
        super.onCreate(if (needRedirectToSplashScreen) null else savedInstanceState)
        if (needRedirectToSplashScreen) {
            redirectToSplashScreen()
            // Returning here leaves every lateinit service field unset.
            return
        }

        repository = middleLayer.repository
        commonStyles = repository.commonStyles
        lobbyStyles = repository.styles
        settings = middleLayer.settings
        userService = middleLayer.userService
        umsService = middleLayer.umsService
        reconnectionManager = middleLayer.reconnectionManager

        windowSessionManager = middleLayer.windowSessionManager
        waitingMessagesManager = middleLayer.waitingMessagesManager
        realityCheck = middleLayer.realityCheck

        // Going fullscreen hides the system status bar; onStart then sizes timeStatusBarView to
        // the status bar height.
        if (FeatureHelper.isSystemTimeEnabled(repository)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    abstract val fragmentContainerId: Int

    protected abstract val popupFragmentContainerId: Int

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val attributes = window.attributes
        // FLAG_FULLSCREEN is tested as a bit in the window flags. The workaround is attached only
        // to fullscreen windows, which includes the case set in onCreate.
        if (attributes != null && attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN > 0) {
            AndroidBug5497Workaround.assistActivity(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // The as? cast gives null both when the key is absent and when the entry is not a Style.
        val headerStyle = lobbyStyles["navigation_header:header"] as? Style
        // Hiding and returning here creates no composite, so onStop finds either null or the
        // composite from an earlier start, already unsubscribed.
        if (headerStyle == null || !FeatureHelper.isSystemTimeEnabled(repository)) {
            timeStatusBarView?.visibility = View.GONE
            return
        }
        timeStatusBarView?.let { timeStatusBarView ->
            val layoutParams = timeStatusBarView.layoutParams
            // The view's existing layout params are changed in place to match the status bar
            // height.
            layoutParams.height = AndroidUtils.getStatusBarHeight(resources)
            commonStyles?.let {
                timeStatusBarView.applyLobbyConfig(it, headerStyle)
            }
            // The previous composite was unsubscribed in onStop, so it cannot take new
            // subscriptions.
            subscriptions = CompositeSubscription()
            observeServerTimeSetting()
            val regulationType = middleLayer.repository.regulationConfig.type
            timeStatusBarView.setVisibility(regulationType, userService.userState.isLoggedIn)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Each call here is undone by its counterpart in onPause, in the same order.
        reconnectionManager.onResume(supportFragmentManager, this)
        realityCheck.activate(this)
        windowSessionManager.onResume(supportFragmentManager)
        middleLayer.engagementDialogs.onResume(this)
        waitingMessagesManager.onResume(this)
        middleLayer.velveTecHelper.onResume(this)
        // The RxJava 2 main thread scheduler is named in full because the RxJava 1
        // AndroidSchedulers is the one imported. Buttons on the shown error dialog return through
        // ALERT_ID_GAME_DOWNLOAD_ERROR.
        downloadErrors = middleLayer.gameLayer.downloadErrors.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { GameDownloadErrorHelper.showError(this, it) }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        reconnectionManager.onPause()
        realityCheck.deactivate()
        windowSessionManager.onPause()
        middleLayer.engagementDialogs.onPause()
        waitingMessagesManager.onPause()
        middleLayer.velveTecHelper.onPause()
        // The safe call covers a pause with no earlier subscription.
        downloadErrors?.dispose()
    }

    override fun onStop() {
        super.onStop()
        // The composite is null when onStart hid the clock; the check avoids unsubscribing an
        // already finished composite again.
        if (subscriptions?.isUnsubscribed == false) {
            subscriptions?.unsubscribe()
        }
    }

    /**
     * Empty defaults; subclasses override these to react to the reconnection outcome.
     */
    override fun onReconnected() {}

    override fun onFailedToReconnect() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // super dispatches the result to fragments first, then the user service gets the same
        // result.
        middleLayer.userService.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (resumed) {
            // Only the main container's fragment is asked. If it handles the press by returning
            // true, nothing else happens; otherwise default back runs unless it is locked. While
            // not resumed, every press is ignored.
            val fragment = supportFragmentManager.findFragmentById(fragmentContainerId)
            val backButtonSupportFragment = fragment as? BackButtonSupportFragment
            if (backButtonSupportFragment == null || !backButtonSupportFragment.onSystemBackButtonPressed()) {
                if (!isBackButtonLocked) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun handleWebViewScheme(url: String) {
        // Only a missing handler activity is caught here. openUrlInBrowser below catches any
        // exception.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.e(e)
        }
    }

    override fun openUrlInBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    override fun runGameForReal(gameId: String, analyticsParams: Map<String, String>) {
        // Nothing happens unless the screen is an ICommonNavigator. An unknown game id sends the
        // user to the main screen.
        val lobbyGame = middleLayer.lobbyRepository.getLobbyGame(gameId)
        val commonNavigator = this as? ICommonNavigator
        if (lobbyGame != null) {
            if (commonNavigator != null) {
                val state = middleLayer.gameLayer.getGameState(lobbyGame)
                // Only installed games launch directly, with the second argument true. Any other
                // state opens the game details instead, and for that the analytics map must hold
                // the "{game_source}" key, because the !! throws when it is missing.
                if (state == GameState.Installed) {
                    val launchParams =
                        LaunchGameParams(gameId, true, analyticsParams = analyticsParams)
                    commonNavigator.runGame(launchParams)
                } else {
                    commonNavigator.showGameDetails(
                        lobbyGame,
                        source = analyticsParams["{game_source}"]!!
                    )
                }
            }
        } else if (commonNavigator != null) {
            commonNavigator.goToMainScreen()
        }
    }

    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Request ids not listed here fall through without effect.
        when (requestId) {
            ALERT_ID_GAME_DOWNLOAD_ERROR -> {
                // Only the continue button acts, and only when the extras carry the GameInfo the
                // helper put there.
                if (buttonType == GameDownloadErrorHelper.BUTTON_ID_CONTINUE_DOWNLOAD && extras != null) {
                    val gameInfo =
                        extras.getParcelable<GameInfo>(GameDownloadErrorHelper.GAME_INFO)
                    gameInfo?.let { gameInfo ->
                        val wrapperGame = GameWrapperFactory.getGameWrapper(gameInfo)
                        val packageInfo = wrapperGame.createDownloadInfo(gameInfo)
                        // The freshly built download info decides: a game not started or paused is
                        // downloaded, a game checking or waiting for an update is updated, and any
                        // other state, such as Installed, is left alone.
                        when(packageInfo.state) {
                            GameState.Non, GameState.Paused -> {
                                middleLayer.gameLayer.downloadGame(gameInfo, true)
                            }
                            GameState.CheckingUpdate, GameState.WaitingForUpdate -> {
                                middleLayer.gameLayer.updateGame(gameInfo, true)
                            }
                            else -> {}
                        }
                    }
                }
            }
            CommonDialogs.REQUEST_AGE_CHECK -> {
                // The leave button ends the whole process. Any other button shows the GDPR dialog
                // and then records age verification.
                if (buttonType == CommonDialogs.BUTTON_LEAVE) {
                    System.exit(0)
                } else {
                    middleLayer.lobby.commonDialogs.showGDPR(this)
                    settings.isAgeVerified = true
                }
            }
            CommonDialogs.REQUEST_GDPR -> {
                // Any button on the GDPR dialog counts as consent being recorded.
                settings.isGdprVerified = true
            }
            BaseReconnectionManager.REQUEST_NO_CONNECTION -> {
                // Only the Retry and Close buttons are forwarded; other button ids are ignored.
                when (buttonType) {
                    ReconnectionManager.DialogAction.Retry.buttonId -> reconnectionManager.onReconnectionDialogButtonClicked(
                        ReconnectionManager.DialogAction.Retry
                    )
                    ReconnectionManager.DialogAction.Close.buttonId -> reconnectionManager.onReconnectionDialogButtonClicked(
                        ReconnectionManager.DialogAction.Close
                    )
                }
            }
            // Every button on this dialog is treated as Ok.
            BaseReconnectionManager.REQUEST_CANNOT_CONNECT -> reconnectionManager.onReconnectionDialogButtonClicked(
                ReconnectionManager.DialogAction.Ok
            )
            CommonDialogs.REQUEST_SHARE -> {
                // Only the positive button opens the system share chooser.
                if (buttonType == CommonDialogs.BUTTON_POSITIVE) {
                    shareApplication()
                }
            }
            // Both request ids only report the closed dialog to waitingMessagesManager, whatever
            // button was pressed.
            5, CommonDialogs.REQUEST_BONUS -> {
                waitingMessagesManager.onAlertDialogClosed()
            }
            WindowSessionManager.REQUEST_ACTION -> {
                // Without the notification in the extras nothing happens. Accept is true only for
                // BUTTON_ACCEPT, and manually closed notifications also leave the queue.
                extras?.getParcelable<WindowSessionNotification>(WindowSessionNotification.BUNDLE_KEY)
                    ?.let { notification ->
                        windowSessionManager.acceptDialog(
                            buttonType == WindowSessionManager.BUTTON_ACCEPT,
                            notification
                        )
                        if (notification.isManualClose()) {
                            windowSessionManager.removeCurrentNotificationFromQueue()
                        }
                    }
            }
            WindowSessionManager.REQUEST_INFO -> {
                val notification =
                    extras?.getParcelable<WindowSessionNotification>(WindowSessionNotification.BUNDLE_KEY)
                // An info dialog is only removed from the queue; there is no accept step.
                if (notification != null && notification.isManualClose()) {
                    windowSessionManager.removeCurrentNotificationFromQueue()
                }
            }
            RateMyAppController.REQUEST_ID -> {
                // The rate dialog's handling is left entirely to its controller, which receives
                // the same arguments.
                middleLayer.rateMyAppController.onAlertButtonClicked(requestId, buttonType, extras)
            }
            RealityCheck.REQUEST_ID -> {
                // The dialog id comes from the "dialogId" extra. Without it, or for any button
                // other than continue and stop, nothing is sent.
                if (buttonType == RealityCheck.BUTTON_CONTINUE) {
                    val dialogId = extras?.getString("dialogId")
                    if (dialogId != null) {
                        realityCheck.realityCheckContinueClicked(dialogId)
                    }
                } else if (buttonType == RealityCheck.BUTTON_STOP) {
                    val dialogId = extras?.getString("dialogId")
                    if (dialogId != null) {
                        realityCheck.realityCheckStopClicked(dialogId)
                    }
                }
            }
        }
    }

    override fun onAlertUrlClicked(requestId: Int, url: String) {
        // The request id is ignored; the lobby gets an empty title and a fresh empty Bundle.
        middleLayer.lobby.openUrl(this, "", url, Bundle())
    }

    /** The registration page, in the lobby's screen container, for the given game if any. */
    override fun showRegistration(gameInfo: GameInfo?) {
        // The callback uses the plain addFragment overload, so there is no connection check and no
        // resumed check.
        Utils.openRegistrationWithMode(this, middleLayer) { url ->
            addFragment(
                ExternalPageFragment.builderWithBack()
                    .withTitle(I18N.get("LOBBY_REGISTRATION_SCREEN_TITLE"))
                    .withUrl(url)
                    .withGameInfo(gameInfo)
                    .noLoginButton()
                    .noSubHeader()
                    .noSearch()
                    .build())
        }
    }

    /**
     * Adds fragment even when app is not in resumed state
     */
    protected fun addFragment(fragment: Fragment) {
        // The popup container's fragment is passed for removal, so a new main screen also closes
        // any open popup.
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        addFragmentToContainer(fragmentContainerId, fragment, fragmentToRemove, false)
    }

    /**
     * With needConnection true the add is dropped, and the no connection alert shows, when the
     * device is offline.
     */
    protected fun addFragment(fragment: Fragment, needConnection: Boolean) {
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        addFragmentToContainer(fragmentContainerId, fragment, fragmentToRemove, needConnection)
    }

    /**
     * Unlike the other two overloads, this path does nothing unless the screen is resumed.
     */
    protected fun addFragment(
        fragment: Fragment,
        backStackName: String,
        popStack: Boolean,
        needConnection: Boolean
    ) {
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        addFragmentToContainer(
            fragmentContainerId, fragment, fragmentToRemove, backStackName, popStack,
            needConnection
        )
    }

    /**
     * Replaces fragments only when app is in resumed state
     */
    protected fun replaceFragment(fragment: Fragment) {
        // Clears the whole back stack immediately and does not force, so nothing happens while
        // paused.
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        replaceFragmentInContainer(
            fragmentContainerId, fragment, fragmentToRemove, true,
            false, false
        )
    }

    /**
     * With force true the replacement commits even while the screen is not resumed.
     */
    protected fun replaceFragment(fragment: Fragment, force: Boolean) {
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        replaceFragmentInContainer(
            fragmentContainerId, fragment, fragmentToRemove, true,
            false, force
        )
    }

    protected fun replaceFragment(fragment: Fragment, popStack: Boolean, needConnection: Boolean) {
        val fragmentToRemove: Fragment? = findFragmentToRemove()
        replaceFragmentInContainer(
            fragmentContainerId, fragment, fragmentToRemove, popStack,
            needConnection, false
        )
    }

    /**
     * Popup overloads pass no fragment to remove; replacing inside the popup container already
     * swaps out any current popup.
     */
    protected fun addPopupFragment(fragment: Fragment) {
        addFragmentToContainer(popupFragmentContainerId, fragment, null, false)
    }

    protected fun addPopupFragment(fragment: Fragment, needConnection: Boolean) {
        addFragmentToContainer(popupFragmentContainerId, fragment, null, needConnection)
    }

    /**
     * This overload shares the resumed requirement and the named back stack behaviour of the main
     * container version.
     */
    protected fun addPopupFragment(
        fragment: Fragment,
        backStackName: String,
        popStack: Boolean,
        needConnection: Boolean
    ) {
        addFragmentToContainer(
            popupFragmentContainerId,
            fragment,
            null,
            backStackName,
            popStack,
            needConnection
        )
    }

    protected fun replacePopupFragment(fragment: Fragment) {
        replaceFragmentInContainer(
            popupFragmentContainerId,
            fragment,
            null,
            true,
            false,
            false
        )
    }

    /**
     * The popStack flag clears the entire back stack, not only entries in the popup container.
     */
    protected fun replacePopupFragment(fragment: Fragment, popStack: Boolean, needConnection: Boolean) {
        replaceFragmentInContainer(
            popupFragmentContainerId,
            fragment,
            null,
            popStack,
            needConnection,
            false
        )
    }

    /**
     * Walks from the newest fragment back to the oldest and acts only on the first match. If the
     * back stack has entries, all of them are popped first; then the match is removed, allowing
     * state loss.
     */
    protected fun removeLastTargetFragment(fragmentClass: Class<*>) {
        val fragments = fragmentManagerHelper.getAllFragmentsByManager(supportFragmentManager)
        if (fragments.isNotEmpty()) {
            for (i in fragments.size - 1 downTo 0) {
                val fragment = fragments[i]
                if (fragmentClass.isInstance(fragment)) {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        supportFragmentManager.popBackStackImmediate(
                            null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                    }
                    supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                    break
                }
            }
        }
    }

    /**
     * Clears the back stack, removes the main fragment synchronously and the popup fragment
     * asynchronously, then installs the given fragments in order. For A, B, C, A becomes the base
     * without a back stack entry and B and C are pushed, so back goes C to B to A and then to the
     * default action.
     */
    protected fun replaceAllFragments(vararg fragments: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        var fragment = supportFragmentManager.findFragmentById(fragmentContainerId)
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .setAllowOptimization(true)
                .remove(fragment)
                .commitNow()
        }
        fragment = supportFragmentManager.findFragmentById(popupFragmentContainerId)
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .setAllowOptimization(true)
                .remove(fragment)
                .commit()
        }
        for (i in fragments.indices) {
            fragment = fragments[i]
            val transaction = supportFragmentManager.beginTransaction()
                .setAllowOptimization(true)
                .replace(fragmentContainerId, fragment)
            if (i > 0) {
                transaction
                    .replace(fragmentContainerId, fragment)
                    .addToBackStack(null)
            }
            transaction.commit()
        }
    }

    /**
     * Only dialogs the helper is tracking are dismissed; those already being removed are skipped.
     * Allowing state loss lets this run after the state has been saved.
     */
    protected fun removeAllAlertDialogFragments() {
        val dialogs = fragmentManagerHelper
            .getAllFragmentsByType(AlertDialogFragmentSupport::class.java)
        for (fragment in dialogs) {
            if (!fragment.isRemoving) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }

    private fun findFragmentToRemove(): Fragment? {
        // A fragment found in the popup container but not added is treated as absent.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(popupFragmentContainerId)
        return if (fragment == null || !fragment.isAdded) null else fragment
    }

    private fun addFragmentToContainer(
        containerId: Int,
        fragment: Fragment,
        fragmentToRemove: Fragment?,
        needConnection: Boolean
    ) {
        // The connection check is the only gate: no resumed test, which is what the "even when not
        // resumed" note above relies on.
        if (needConnection && !checkConnection()) {
            return
        }

        // The popup is removed in its own transaction, committed before the replace transaction,
        // so it runs first.
        if (fragmentToRemove != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragmentToRemove)
            transaction.commit()
        }
        val transaction = supportFragmentManager.beginTransaction()
        // Every add pushes an unnamed back stack entry, so back undoes it.
        transaction.replace(containerId, fragment).addToBackStack(null).commit()
    }

    private fun addFragmentToContainer(
        containerId: Int,
        fragment: Fragment,
        fragmentToRemove: Fragment?,
        backStackName: String,
        popStack: Boolean,
        needConnection: Boolean
    ) {
        // A paused screen drops the request silently, before any connection alert could show.
        if (!resumed) {
            return
        }
        if (needConnection && !checkConnection()) {
            return
        }
        var toRemove = fragmentToRemove
        val fm = supportFragmentManager
        // The named entry and everything above it are popped, asynchronously. If that leaves the
        // popup no longer added, it is not removed a second time.
        if (popStack) {
            fm.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if (toRemove != null && !toRemove.isAdded) {
                toRemove = null
            }
        }
        // The same name serves as the fragment tag and the back stack entry name, so a later call
        // with popStack true and this name pops this entry.
        val transaction = fm.beginTransaction().replace(containerId, fragment, backStackName)
        if (toRemove != null) {
            transaction.remove(toRemove)
        }
        transaction.addToBackStack(backStackName).commit()
    }

    private fun replaceFragmentInContainer(
        containerId: Int,
        fragment: Fragment,
        fragmentToRemove: Fragment?,
        popStack: Boolean,
        needConnection: Boolean,
        force: Boolean
    ) {
        // The connection is checked before the resumed test, but checkConnection shows its alert
        // only when resumed.
        if (needConnection && !checkConnection()) {
            return
        }
        if (!resumed && !force) {
            return
        }
        var toRemove = fragmentToRemove
        val fm = supportFragmentManager
        if (popStack) {
            // The immediate pop runs synchronously, so isAdded below already reflects the cleared
            // stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if (toRemove != null && !toRemove.isAdded) {
                toRemove = null
            }
        }
        val transaction =
            supportFragmentManager.beginTransaction().replace(containerId, fragment)
        if (toRemove != null) {
            transaction.remove(toRemove)
        }
        // No back stack entry is added, so a replaced screen cannot be reached again with back;
        // commitNow applies the change before returning.
        transaction.commitNow()
    }

    protected fun checkConnection(): Boolean {
        if (!AndroidUtils.hasConnection(this)) {
            // The alert uses REQUEST_NO_CONNECTION, so its buttons reach reconnectionManager
            // through onAlertButtonClicked. While paused, the method just returns false.
            if (resumed) {
                Alert.builder()
                    .requestId(BaseReconnectionManager.REQUEST_NO_CONNECTION)
                    .message(I18N.get("LOBBY_NO_INTERNET_MESSAGE"))
                    .show(supportFragmentManager, null)
            }
            return false
        }
        return true
    }

    protected fun startForceUpdateScreen() {
        val intent = Intent(this, UpdateActivity::class.java)
        // The current screen is not finished, so it stays below the update screen.
        intent.putExtra("is_force", true)
        startActivity(intent)
    }

    protected fun startSplashScreen(checkMaintenance: Boolean) {
        // The splash video is turned off, checkMaintenance is passed on, and this screen finishes.
        val splashScreenIntent = Intent(this@BaseActivity, SplashScreenActivity::class.java).apply {
            putExtra("playSplashVideoExtra", false)
            putExtra("checkMaintenance", checkMaintenance)
        }
        startActivity(splashScreenIntent)
        finish()
    }

    private fun observeServerTimeSetting() {
        subscriptions?.apply {
            // Each emission of the user state, or any change to the "isServerTimeEnabled" setting,
            // re-runs checkServerTimeSetting. Both streams live in the composite until onStop.
            add(RxBridge.create(userService.userStateObservable)
                .subscribe {
                    checkServerTimeSetting()
                })
            add(RxBridge.create(settings.observeChanges("isServerTimeEnabled"))
                .subscribe {
                    checkServerTimeSetting()
                })
        }
    }

    private fun checkServerTimeSetting() {
        // The session timer first starts from the last recorded session start time, and visibility
        // follows login state and regulation type.
        timeStatusBarView?.let {
            it.setSessionTimerState(userService.userState.isLoggedIn,
                userService.lastUserSessionStartTime)
        }
        timeStatusBarView?.let {
            val regulationType = middleLayer.repository.regulationConfig.type
            it.setVisibility(regulationType, userService.userState.isLoggedIn)
        }

        if (userService.userState.isLoggedIn) {
            // Under DK regulation the login offset from UMS replaces that start, as the current
            // time minus the offset. An offset of 60000 ms makes the timer read one minute; on
            // error the start is now, so it reads zero.
            if (middleLayer.repository.regulationConfig.type == RegulationType.DK) {
                subscriptions?.add(RxBridge.create(umsService.serverTimeLoginOffset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ offset ->
                        timeStatusBarView?.let {
                            it.setSessionTimerState(userService.userState.isLoggedIn,
                                System.currentTimeMillis() - offset)
                        }
                    }, {
                        timeStatusBarView?.let {
                            it.setSessionTimerState(userService.userState.isLoggedIn,
                                System.currentTimeMillis())
                        }
                    }))
            }
        }

        // The server time is used only when the licensee enables it, the user setting enables it
        // and the user is logged in.
        val isServerTimeUsed = middleLayer.repository.configs.licenseeSettings.isServerTimeEnabled &&
                settings.isServerTimeEnabled && userService.userState.isLoggedIn
        // Only the newest live server time stream sets the offset.
        liveServerTimeSubscription?.let { subscriptions?.remove(it) }
        if (isServerTimeUsed) {
            subscriptions?.apply {
                add(RxBridge.create(umsService.liveServerTime)
                    .map<Long> { serverTime ->
                        val nowTime: Long = Date().time
                        val serverMillis: Long = serverTime.time
                        nowTime - serverMillis
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ time -> timeStatusBarView?.setTimeOffset(time) }, {
                        // On a stream error, or when the server time is not used, an offset of 0
                        // leaves the clock on device time.
                        timeStatusBarView?.setTimeOffset(0)
                    }).also { liveServerTimeSubscription = it })
            }
        } else {
            timeStatusBarView?.setTimeOffset(0)
        }
    }

    fun showShareDialog() {
        // The dialog image style and its url must both exist when sharing is enabled, because the
        // !! throws otherwise.
        if (repository.featureConfig.isShareEnabled) {
            val shareDialogStyle =
                middleLayer.lobbyRepository.commonStyles.getConfigStyle("popup_shared:share_dialog")
            val imageStyle = shareDialogStyle?.getContentStyle("imageview:dialog_image")
            middleLayer.lobby.commonDialogs.showShareDialog(
                this,
                imageStyle?.url!!
            )
        }
    }

    protected fun shareApplication() {
        val sendIntent = Intent(Intent.ACTION_SEND)
        val message = I18N.get("SHARE_DIALOG_INVITE_MESSAGE")
        // The localized message is a format template that gets the share path as its argument. It
        // is sent as HTML-parsed text with a text/html type through a titled chooser.
        val formatMessage = String.format(
            message,
            middleLayer.repository.defaultUrlsConfig.sharePath
        )
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(formatMessage))
        sendIntent.type = "text/html"
        startActivity(
            Intent.createChooser(
                sendIntent,
                I18N.get("SHARE_DIALOG_INVITE_TITTLE")
            )
        )
    }

    protected fun showDeposit(depositUrlType: UrlType, screenTitle: String) {
        // An external cashier opens the deposit URL in the browser and only prints errors.
        // Otherwise a native submenu is shown when enabled, or the URL fetched by type id is shown
        // as an in-app page. Neither subscription is stored, so none is cancelled with the screen.
        if (repository.configs.licenseeSettings.isExternalCashier) {
            middleLayer.getUrls.getUrl(depositUrlType)
                .subscribe(
                    { url -> AndroidUtils.openUrlInExternalBrowser(this, url) },
                    Throwable::printStackTrace
                )
        } else {
            if (repository.featureConfig.isNativeCashierSubmenuEnabled) {
                addFragment(SubmenuFragment.newInstance("", true, true))
            } else {
                middleLayer.getUrls.getUrl(depositUrlType.id())
                    .subscribe { url ->
                        addFragment(ExternalPageFragment.builderWithBack()
                            .withTitle(screenTitle)
                            .withUrl(url)
                            .noDepositButton()
                            .noSearch()
                            .build())
                    }
            }
        }
    }

    override fun openUrl(pageParams: ExternalPageParams, noHeader: Boolean) {
        // Pages flagged for their own activity go to the lobby. The rest go through
        // openUrlWithMode, whose callback adds the page with a connection check.
        if (pageParams.openInActivity()) {
            middleLayer.lobby.openUrl(this, pageParams)
        } else {
            Utils.openUrlWithMode(
                this,
                middleLayer.getUrls,
                pageParams.url
            ) {
                addFragment(
                    ExternalPageFragment.forUrl(pageParams.url, noHeader),
                    true
                )
            }
        }
    }

    override fun openChat() {
        // Uses the named, popping and connection-checked add, so at most the newest chat entry
        // stays on the back stack.
        when(middleLayer.repository.configs.licenseeSettings.chatType) {
            ChatType.NONE -> {}
            ChatType.BRALEVO -> {
                addFragment(
                    ChatFragment.newInstance(),
                    CHAT_FRAGMENT_STACK_NAME,
                    true,
                    true
                )
            }
            ChatType.FRESHCHAT -> {
                FreshChatWrapper.showConversations(this)
            }
        }
    }

    /**
     * Menu items are filtered by chat type. NONE hides every chat and FAQ action, BRALEVO hides
     * only the FreshChat FAQ actions, and FRESHCHAT keeps them all.
     */
    private val chatFilterFunction = Func1<List<MenuItemWrapperStyle>, Observable<List<MenuItemWrapperStyle>>> { list ->
        Observable.from(list)
            .filter { style ->
                when(middleLayer.repository.configs.licenseeSettings.chatType) {
                    ChatType.NONE -> {
                        style.action != Action.OpenChat &&
                                style.action != Action.OpenFreshChatFaqArticles &&
                                style.action != Action.OpenFreshChatFaqCategories
                    }
                    ChatType.BRALEVO -> {
                        style.action != Action.OpenFreshChatFaqArticles &&
                                style.action != Action.OpenFreshChatFaqCategories
                    }
                    ChatType.FRESHCHAT -> {
                        true
                    }
                }
            }
            .toList()
    }

    /**
     * Returns the same function instance on every call.
     */
    protected fun getChatFilterFunction(): Func1<List<MenuItemWrapperStyle>, Observable<List<MenuItemWrapperStyle>>> {
        return chatFilterFunction
    }

    /**
     * The activity serves as the context for webview permission handling.
     */
    override fun getContext(): Context {
        return this
    }

    /**
     * Default answers are that dialogs may show and no live game is running; subclasses can
     * override them.
     */
    override fun canShowDialog(): Boolean {
        return true
    }

    override fun isLiveGameLaunched(): Boolean {
        return false
    }

    /**
     * A no-op by default; subclasses override it to handle redirect URLs.
     */
    open fun navigateToRedirectUrl(url: String) {}
}

/**
 * Starts the splash screen in place of this screen, which finishes: a screen created while the
 * middle layer still needs validation (its process was new) goes there instead.
 */
fun Activity.redirectToSplashScreen() {
    val intent = Intent(this, SplashScreenActivity::class.java)
    // Only deep link intents are carried over, with their data and an external source flag, so the
    // splash screen receives the link. Any other intent's extras are not copied.
    if (getIntent().action == "com.bralevo.unified.DEEP_LINK_OPEN") {
        intent.action = getIntent().action
        intent.data = getIntent().data
        intent.putExtra(
            "isExternalDeepLinkSource",
            DeepLinkHelper.isExternalDeepLinkSource(getIntent())
        )
    }
    // The video is skipped on a redirect, and this screen finishes, leaving the splash screen in
    // its place.
    intent.putExtra("playSplashVideoExtra", false)
    startActivity(intent)
    finish()
}
