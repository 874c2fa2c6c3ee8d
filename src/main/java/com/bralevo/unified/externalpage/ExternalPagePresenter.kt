/*
 * Presents a web page inside the app: on resume it asks the model for a URL and either loads it in
 * the view or, when the model or the URL's openIn=browser query asks for it, closes the screen and
 * hands the URL to the browser. While started, it registers handlers with the model for named
 * Htcmd commands sent by the page, such as login, deposit, close and deeplink, and removes the
 * same instances in onStop, so onStart must run before onStop. Login commands lead to the
 * navigator's auto-login screen, and a login event subscription, held between resume and pause,
 * turns each login state into navigation or progress changes. The hasResponse, isViewResumed and
 * lastLoginState fields decide whether onResume requests the URL again and whether error dialogs
 * are shown now or replaced by a new request at the next resume.
 */
package com.bralevo.unified.externalpage

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.webkit.URLUtil

import com.google.gson.Gson
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.analytics.TrackerData
import com.bralevo.middle.features.krise.KRiseHelper
import com.bralevo.middle.geturls.GetUrls
import com.bralevo.middle.leaderboard.ILeaderboardHelper
import com.bralevo.middle.model.config.CallbackUrlsConfig
import com.bralevo.middle.userservice.LoginEvent
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.fa.FAHelper
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.HtcmdDeepLinkHandler
import com.bralevo.unified.commons.webkit.HtcmdMessage
import com.bralevo.unified.header.HeaderPresenter
import com.bralevo.unified.login.LoginFragmentFactory
import com.bralevo.unified.login.autologin.AutoLoginExtras
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.Utils

import io.reactivex.disposables.Disposable

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

/**
 * Besides holding the command handlers, the presenter is itself the handler for the generic
 * "command" Htcmd, processed in onCommand.
 */
class ExternalPagePresenter(
        view: ExternalPageContract.View,
        navigator: ExternalPageContract.Navigator,
        private val model: ExternalPageContract.Model,
        private val middleLayer: MiddleLayer,
        private val reloadPageOnResumeAfterUserStateChanged: Boolean
) : HeaderPresenter<ExternalPageContract.View, ExternalPageContract.Navigator>(view, navigator), ExternalPageContract.Presenter, HtcmdCommandHandler {

    /**
     * Read once at construction from the licensee settings; every showProgressView call in this
     * class is gated on it.
     */
    private val showLoadingScreenOnLoading: Boolean = middleLayer.repository.configs.licenseeSettings.isShowLoadingOnExternalWebPages
    /**
     * When true, onPageStarted leaves the progress view alone even if showLoadingScreenOnLoading
     * is set.
     */
    private val skipLoadingOnPageStart: Boolean = middleLayer.repository.configs.licenseeSettings.isSkipLoadingOnExternalPageStart
    /**
     * Receives the URL emitted by model.url and marks that a response arrived, so onResume will
     * not request it again. The URL loads in place unless the model or the URL's openIn=browser
     * parameter asks for the browser; in that case this screen closes first. When view.loadUrl
     * returns false, the progress view is hidden here.
     */
    private val onSuccess = Action1<String> { url ->
        hasResponse = true
        if (!model.openInExternalBrowser() && !isOpenInBrowser(url)) {
                if (!view.loadUrl(url)) {
                    view.hideProgressView()
                }
        } else {
            navigator.closeCurrentScreen()
            navigator.openUrlInBrowser(url)

        }
    }
    /**
     * An error also counts as a response; handleError turns GetUrls errors into dialogs and
     * ignores other throwables.
     */
    private val onError = Action1<Throwable> { throwable ->
        hasResponse = true
        handleError(throwable, view)
    }
    private val loginHandler: HtcmdCommandHandler
    private val registrationSuccessHandler: HtcmdCommandHandler
    private val goToHomePageHandler: HtcmdCommandHandler
    private val depositHandler: HtcmdCommandHandler
    private val registrationCompletedHandler: RegistrationCompletedHandler
    private val launchAppHandler: LaunchAppHandler
    private val changeTitleHtcmdCommandHandler: ChangeTitleHandler
    private val portalEventHandler: HtcmdCommandHandler
    private val openWebPageHandler: OpenWebPageHandler
    /**
     * Assigned in onStart when the anonymous handler is registered, so that onStop can unregister
     * the same instance; onStop relies on onStart having run first.
     */
    private lateinit var closeHandler: HtcmdCommandHandler
    private lateinit var goToExternalPageHandler: HtcmdCommandHandler
    /**
     * These callbacks are bound to the view at construction: the Facebook action is fed by
     * facebookRegistration, the server time consumers by requestServerTime.
     */
    private val onJSFacebookSuccess = JsFacebookSuccessAction(view)
    private val onServerTimeSuccess = ServerTimeSuccessConsumer(view)
    private val onServerTimeError = ServerTimeErrorConsumer(view)
    /**
     * Registered for the "deeplink" command and backed by the middle layer's deep link navigator.
     */
    private val deepLinkHandler = HtcmdDeepLinkHandler(middleLayer.deepLinkNavigator)

    /**
     * The current URL request; onResume and onRetryClicked replace it, and onPause cancels it.
     */
    private var requestUrlSubscription: Subscription? = null
    private var loginEventSubscription: Subscription? = null
    /**
     * True once model.url has emitted a URL or an error. onRetryClicked resets it to false, and so
     * does any error or timeout raised while paused, which makes the next onResume request the URL
     * again.
     */
    private var hasResponse: Boolean = false
    /**
     * Set in onResume and cleared in onPause; doIfViewResumedOrReset checks it before showing any
     * dialog.
     */
    private var isViewResumed: Boolean = false
    /**
     * The login state seen at the last onResume; a different value at the next resume means the
     * user logged in or out while away.
     */
    private var lastLoginState: Boolean = false

    /**
     * Holds RxJava 2 disposables from server time requests; onPause disposes any that are still
     * active.
     */
    internal val disposables = ArrayList<Disposable>()

    /**
     * Registered for the close, disableUI and enableUI commands.
     */
    private val faHelper = FAHelper()

    init {
        // Handles "login" and "loginsuccess". The decoded backUrl is always written to the model,
        // and a null value clears an earlier one. Example: stayOnPage=1 or a non-empty backUrl
        // stores the command in the model for later replay by the back button or goToHomePage;
        // with neither, login starts at once.
        this.loginHandler = object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                val backUrl = decodeUrl(htcmd.get<String>("backUrl"))
                model.backUrl = backUrl

                val stayOnPageValue = htcmd.get<String>("stayOnPage")
                // A missing or non-numeric value counts as 0, so only the exact value 1 keeps the
                // page.
                val stayOnPage = stayOnPageValue?.toIntOrNull() ?: 0


                if (stayOnPage != 1
                        && backUrl.isNullOrEmpty()) {
                    doLogin(htcmd)

                } else {
                    model.storeLastLoginCommand(htcmd)
                }

            }
        }

        // skipLogin=true (any letter case, as String.toBoolean reads it) does nothing; any other
        // value, or none at all, starts login.
        this.registrationSuccessHandler = object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                val skipLogin = htcmd.get<String>("skipLogin")

                if (skipLogin != null && skipLogin.toBoolean()) {

                } else {
                    doLogin(htcmd)
                }
            }
        }

        // A login command stored earlier by loginHandler is replayed instead of returning to the
        // main screen.
        this.goToHomePageHandler = object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                if (model.lastLoginCommand() != null) {
                    doLogin(model.lastLoginCommand()!!)
                } else {
                    navigator.goToMainScreen()
                }

            }
        }
        // Shared by madeDeposit and madeFirstDeposit. The action name, compared without case,
        // picks the analytics event, and the amount and currency placeholders are filled with
        // empty strings; any other action sends nothing.
        this.depositHandler = object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                var event: AnalyticsEvent? = null
                if ("madeFirstDeposit".equals(htcmd.action, ignoreCase = true)) {
                    event = Events.just("first_deposit_successful")
                } else if ("madeDeposit".equals(htcmd.action, ignoreCase = true)) {
                    event = Events.just("deposit_successful")
                }

                if (event != null) {
                    event = event.withPlaceholder("{amount}", "")
                            .withPlaceholder("{currency}", "")
                    middleLayer.analytics.sendEvent(event)
                }
            }
        }

        this.registrationCompletedHandler = RegistrationCompletedHandler(navigator)

        this.launchAppHandler = LaunchAppHandler(navigator)

        this.changeTitleHtcmdCommandHandler = ChangeTitleHandler(view)

        // Forwards the page's "event" parameter as an analytics event that carries all command
        // parameters as fields; a command without an event is ignored.
        this.portalEventHandler = object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                val event = htcmd.get<String>("event")

                if (event != null) {
                    middleLayer.analytics.sendEvent(AnalyticsEvent(event).withFields(htcmd.params))
                }
            }
        }

        // Gets both the presenter and the view, unlike the handlers above that get only one of
        // them.
        openWebPageHandler = OpenWebPageHandler(this, view)
    }

    /**
     * NO_CONNECTION and URL_NOT_AVAILABLE each get their own action; other GetUrls errors go to
     * onWebViewError's retry dialog. Each action runs only while the view is resumed, and
     * otherwise the URL is requested again on the next resume.
     */
    private fun handleError(throwable: Throwable, view: ExternalPageContract.View) {
        if (throwable is GetUrls.GetUrlsException) {
            if (throwable.error === GetUrls.Error.NO_CONNECTION) {
                doIfViewResumedOrReset(NoConnectionAction(view))

            } else if (throwable.error === GetUrls.Error.URL_NOT_AVAILABLE) {
                doIfViewResumedOrReset(UrlNotAvailableAction(view))

            } else {
                onWebViewError()
            }

        }
    }

    /**
     * Handlers are keyed by command name. "close" gets two, faHelper and closeHandler. The
     * anonymous handlers are stored in lateinit fields so onStop can unregister them by instance.
     */
    override fun onStart() {
        model.registerHtcmdCommandHandler("command", this)

        model.registerHtcmdCommandHandler("login", loginHandler)
        model.registerHtcmdCommandHandler("loginsuccess", loginHandler)
        model.registerHtcmdCommandHandler("registersuccess", registrationSuccessHandler)
        model.registerHtcmdCommandHandler("goToHomePage", goToHomePageHandler)
        model.registerHtcmdCommandHandler("madeDeposit", depositHandler)
        model.registerHtcmdCommandHandler("madeFirstDeposit", depositHandler)
        model.registerHtcmdCommandHandler("registrationCompleted", registrationCompletedHandler)
        model.registerHtcmdCommandHandler("launchApp", launchAppHandler)
        model.registerHtcmdCommandHandler("changeTitle", changeTitleHtcmdCommandHandler)
        model.registerHtcmdCommandHandler("deeplink", deepLinkHandler)
        model.registerHtcmdCommandHandler("portalEvent", portalEventHandler)
        model.registerHtcmdCommandHandler("close", faHelper)
        model.registerHtcmdCommandHandler("close", object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                navigator!!.closeCurrentScreen()
            }
        }.also { closeHandler = it })
        model.registerHtcmdCommandHandler("disableUI", faHelper)
        model.registerHtcmdCommandHandler("enableUI", faHelper)
        model.registerHtcmdCommandHandler("openWebPage", openWebPageHandler)
        model.registerHtcmdCommandHandler("goToExternalPage", object : HtcmdCommandHandler {
            override fun onCommand(htcmd: Htcmd) {
                // The command's data is preferred over its pageUrl parameter. A string that
                // URLUtil accepts as a URL opens through lobby.openUrl; anything else goes to
                // lobby.openImsPage.
                val url = if (htcmd.data != null) htcmd.data!! else htcmd.get<String>("pageUrl")!!
                if (URLUtil.isValidUrl(url)) {
                    val extras = Bundle()
                    middleLayer.lobby.openUrl(view.activity, "", url, extras)
                } else {
                    middleLayer.lobby.openImsPage(view.activity, "", url)
                }
            }
        }.also { goToExternalPageHandler = it })
    }

    /**
     * Example: on the first resume hasResponse is false, so the URL is requested. If the user
     * logged in elsewhere (lastLoginState false, now true), the page reloads only when
     * reloadPageOnResumeAfterUserStateChanged is set. If the user was logged in and is now logged
     * out, the main screen opens on a later pass of the current thread's looper, through
     * Handler.post.
     */
    override fun onResume() {
        super.onResume()
        isViewResumed = true

        val isLoggedIn = middleLayer.userService.userState.isLoggedIn
        if (!hasResponse || isLoggedIn != lastLoginState) {
            if (!hasResponse || reloadPageOnResumeAfterUserStateChanged) {
                if (showLoadingScreenOnLoading) {
                    view.showProgressView()
                }
                requestUrlSubscription = model.url
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onSuccess, onError)
            }

            if (lastLoginState && lastLoginState != isLoggedIn) {
                Handler().post { navigator!!.goToMainScreen() }
            }
        }
        // Runs on every resume and pairs with the unsubscribe in onPause, so login events are
        // handled only while the screen is visible.
        subscribeToLoginEvents()
        // Updated after the comparisons above, so that the next resume compares against this one.
        lastLoginState = isLoggedIn
    }

    /**
     * Cancelling the pending request means a URL arriving later is lost; hasResponse then stays
     * false, so the next onResume asks again.
     */
    override fun onPause() {
        super.onPause()
        isViewResumed = false
        if (requestUrlSubscription != null) {
            requestUrlSubscription!!.unsubscribe()
        }
        for (disposable in disposables) {
            if (!disposable.isDisposed)
                disposable.dispose()
        }
        unsubscribeFromLoginEvents()
    }

    /**
     * Unregisters by handler instance rather than by command name; faHelper and closeHandler cover
     * every command they were registered for.
     */
    override fun onStop() {
        model.unregisterHtcmdCommandHandler(this)
        model.unregisterHtcmdCommandHandler(loginHandler)
        model.unregisterHtcmdCommandHandler(depositHandler)
        model.unregisterHtcmdCommandHandler(registrationCompletedHandler)
        model.unregisterHtcmdCommandHandler(registrationSuccessHandler)
        model.unregisterHtcmdCommandHandler(launchAppHandler)
        model.unregisterHtcmdCommandHandler(changeTitleHtcmdCommandHandler)
        model.unregisterHtcmdCommandHandler(deepLinkHandler)
        model.unregisterHtcmdCommandHandler(portalEventHandler)
        model.unregisterHtcmdCommandHandler(openWebPageHandler)
        model.unregisterHtcmdCommandHandler(goToHomePageHandler)
        model.unregisterHtcmdCommandHandler(faHelper)
        model.unregisterHtcmdCommandHandler(closeHandler)
        model.unregisterHtcmdCommandHandler(goToExternalPageHandler)
    }

    /**
     * Returns true when the URL is handled here and the WebView must not load it. tel, sms, mms
     * and mailto links go to the navigator. A URL containing the configured
     * session_drop_down_redirect URL, if the view agrees, clears cookies, logs out and opens the
     * main screen. Otherwise only wvjbscheme: and file: URLs are swallowed.
     */
    override fun shouldOverrideUrlLoading(url: String): Boolean {

        var sessionDropDownRedirectUrl: String? = ""

        var urls = middleLayer.getRepository().urlsConfig

        if (urls != null) {
            if(urls.containsKey(SESSION_DROP_DOWN_REDIRECT)){
                sessionDropDownRedirectUrl =  urls[SESSION_DROP_DOWN_REDIRECT]
            }
        }

        // Regex.matches needs the whole string to match, so the trailing .* makes this a prefix
        // test: tel:123 matches, but a page URL that merely contains tel: does not.
        if (url.matches(Regex(HANDLED_SCHEMES))) {
            navigator!!.handleWebViewScheme(url)
            return true
        }
        // Redirect after a lost session: log out and return to the lobby
        if(!TextUtils.isEmpty(sessionDropDownRedirectUrl)){
            // A substring test: any URL that contains the configured redirect URL triggers the
            // logout.
            if(url.contains(sessionDropDownRedirectUrl!!)){
                if(view.shouldLogoutAfterLostConnection()) {
                    middleLayer.cookies.clear()
                    middleLayer.userService.logout()
                    navigator!!.goToMainScreen()
                    return true
                }
            }
        }
        return url.matches(Regex(IGNORE_SCHEMES))
    }

    /**
     * On every page start, the first matching callback URL rule from the config runs its action.
     */
    override fun onPageStarted(url: String) {
        if (showLoadingScreenOnLoading && !skipLoadingOnPageStart) {
            view.showProgressView()
        }

        var callbackUrl = getCallbackUrl(url)
        if(callbackUrl != null){
            handleCallbackUrlActon(callbackUrl, url)
        }
    }

    /**
     * Injects analytics JavaScript chosen by the model's urlId (an empty string when it is null),
     * wrapped in a function that is called at once; nothing is injected when the script is empty.
     */
    override fun onPageFinished() {
        view.hideProgressView()

        val analytics = middleLayer.analytics
        val urlId = model.urlId
        val javaScriptToInject = analytics.getSpecificDataToInjectToWebView(urlId ?: "")
        if (javaScriptToInject.isNotEmpty()) {
            view.evaluateJavascript("javascript:(function() { $javaScriptToInject })()")
        }
    }

    override fun onBackNavigation() {
        view.goBack()
    }

    override fun onForwardNavigation() {
        view.goForward()
    }

    override fun onCloseClicked() {
        navigator!!.closeCurrentScreen()
    }

    /**
     * The checks run in order. A pending backUrl is loaded and cleared, so the next press falls
     * through. Without one, a stored login command is replayed. Otherwise the header presenter's
     * default back behaviour runs.
     */
    override fun backButtonClicked() {
        val url = model.backUrl
        if (TextUtils.isEmpty(url)) {
            if (model.lastLoginCommand() != null) {
                doLogin(model.lastLoginCommand()!!)
            } else {
                super.backButtonClicked()
            }
        } else {
            model.backUrl = null
            view.loadUrl(url!!)
        }
    }

    /**
     * The system back press is consumed only while a backUrl is pending; returning false leaves it
     * to the caller.
     */
    override fun onSystemBackButtonPressed(): Boolean {
        return if (TextUtils.isEmpty(model.backUrl)) {
            false
        } else {
            backButtonClicked()
            true
        }
    }

    /**
     * Resets hasResponse before asking again, so that if the view pauses before the answer
     * arrives, the next onResume asks once more.
     */
    override fun onRetryClicked() {
        if (showLoadingScreenOnLoading) {
            view.showProgressView()
        }
        hasResponse = false
        requestUrlSubscription = model.url
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError)
    }

    override fun onOkClicked() {
        view.hideProgressView()
    }

    override fun onDownloadStarted(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        navigator!!.openUrlInBrowser(url)
    }

    /**
     * When the leaderboard feature is on and this page's urlId is the leaderboard discovery code,
     * a leaderboard message with second argument 4 replaces the generic message with argument 1.
     * When paused, either dialog is dropped and the URL is requested again on resume.
     */
    override fun onWebViewError() {
        if (middleLayer.leaderboardHelper.isFeatureEnabled){
            val urlId = model.urlId
            if (urlId != null && urlId.equals(ILeaderboardHelper.Companion.discoveryCode)){
                doIfViewResumedOrReset { view.showRetryDialog(I18N.get("LOBBY_LEADERBOARD_PAGE_CANT_OPEN_PAGE"), 4) }
                return
            }
        }
        doIfViewResumedOrReset { view.showRetryDialog(I18N.get("LOBBY_EXTERNAL_PAGE_CANT_OPEN_PAGE"), 1) }
    }

    /**
     * Stops loading and shows the retry dialog, showing the progress view first when configured;
     * when paused, it only marks that the URL must be requested again.
     */
    override fun onPageTimeout() {
        doIfViewResumedOrReset{
            view.stopLoading()
            if (showLoadingScreenOnLoading) {
                view.showProgressView()
            }
            view.showRetryDialog(I18N.get("LOBBY_EXTERNAL_PAGE_CANT_OPEN_PAGE"), 1)
        }
    }

    /**
     * Runs on the UI thread. Both outcomes reach onJSFacebookSuccess: success passes the JSON
     * string, failure passes null.
     */
    override fun facebookRegistration(activity: Activity) {
        activity.runOnUiThread{
            view.startFacebookRegistration (FacebookRegCallBack({ _, jsonString ->
                onJSFacebookSuccess.call(jsonString)
            },{ exception: Exception ->
                onJSFacebookSuccess.call(null)
            }), activity)
        }
    }

    /**
     * The disposable is kept so onPause can dispose it; the offset reaches the view through
     * ServerTimeSuccessConsumer, or as 0 on error.
     */
    override fun requestServerTime() {
        disposables.add(middleLayer.umsService.serverTimeOffset.subscribe(onServerTimeSuccess, onServerTimeError))
    }

    override fun onOpenUrlInNewWindow(url: String) {
        navigator!!.openUrlInBrowser(url)
    }

    /**
     * Accepting shows progress and lets the user service continue login. Declining hides progress,
     * closes the screen and forces a logout.
     */
    override fun acceptTermsAndConditions(accept: Boolean) {
        if (accept) {
            if (showLoadingScreenOnLoading) {
                view.showProgressView()
            }
            middleLayer.getUserService().acceptTermsAndConditions()
        } else {
            view.hideProgressView()
            navigator!!.closeCurrentScreen()
            middleLayer.getUserService().forceLogout()
        }
    }

    /**
     * Unknown game IDs do nothing. Without demo mode, a logged-out user gets the standard login
     * with an after-login action for this game. Otherwise the game launches with both source
     * placeholders set to "map", in real mode when KRiseHelper.mode equals modeReal.
     */
    override fun openGame(gameId: String) {
        val game = middleLayer.gamesRepository.getGame(gameId)
        if (game != null) {
            if (!middleLayer.repository.featureConfig.isDemoModeEnabled
                    && !middleLayer.userService.userState.isLoggedIn) {
                navigator!!.showStandardLogin(LoginFragmentFactory.buildAfterLoginAction(null, game, null, null, null))
            } else {
                val sourceMap = HashMap<String, String>()
                sourceMap["{source}"] = "map"
                sourceMap["{game_source}"] = "map"
                val activity = view.activity
                middleLayer.runGame(activity,
                                LaunchGameParams(gameId, isReal = KRiseHelper.modeReal == KRiseHelper.mode, eventPlaceholders =  sourceMap)
                        )
            }
        }
    }

    /**
     * Sends map_closed when the last visited page was the map, and shop_closed for any other
     * non-null page, before closing.
     */
    override fun onCloseKRiseScreen() {
        if (KRiseHelper.lastVisitedPage != null) {
            middleLayer.analytics.sendEvent(Events.just(
                    if (KRiseHelper.lastVisitedPage == KRiseHelper.map) "map_closed" else "shop_closed"))
        }
        onCloseClicked()
    }

    /**
     * Handles the generic "command": the JSON in its message parameter is parsed, a missing
     * message gives null, and only classId 6 is acted on. The customer ID goes to the tracker
     * first. With auto-login disabled, cookies are cleared and the screen closes. With stayOnPage,
     * login happens here while login events are observed; otherwise the auto-login screen gets the
     * credentials and the current game.
     */
    override fun onCommand(htcmd: Htcmd) {
        Logger.d(TAG, htcmd.toString())
        val message = htcmd.get<String>("message")
        var messageObj = Gson().fromJson(message, HtcmdMessage::class.java)
        if (messageObj?.classId == 6) {
            updateCustomerId(messageObj.customerID, null)
            if (!middleLayer.repository.featureConfig.isAutoLoginEnabled) {
                middleLayer.cookies.clear()
                navigator!!.closeCurrentScreen()
                return
            }
            if (messageObj.isStayOnPage) {
                model.stayOnPageAfterLogin(true)
                subscribeToLoginEvents()
                middleLayer.getUserService().login(messageObj.username, messageObj.password, HashMap())
            } else {
                model.stayOnPageAfterLogin(false)
                val dollarSignParams = Bundle()
                dollarSignParams.putParcelable(AutoLoginExtras.GAME_INFO, model.currentGame)
                navigator!!.showAutoLogin(messageObj.username, messageObj.password, "", "", dollarSignParams)
            }
        }
    }

    /**
     * Runs the action only while resumed; otherwise it drops the action and clears hasResponse, so
     * the next onResume requests the URL again.
     */
    private fun doIfViewResumedOrReset(action: Action0) {
        if (isViewResumed) {
            action.call()
        } else {
            hasResponse = false
        }
    }

    /**
     * Example: a URL ending in ?openIn=BROWSER returns true, because the value is compared without
     * case.
     */
    private fun isOpenInBrowser(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri != null
                && BROWSER.equals(uri.getQueryParameter(OPEN_IN_PARAM), ignoreCase = true)
    }

    /**
     * The checks run in order: with auto-login disabled, cookies are cleared and the screen
     * closes; a user who is already logged in is left alone. Otherwise the credentials go to the
     * auto-login screen. temptoken is preferred over sessionToken, and customerID over userId for
     * the tracker. ukey and ExternalToken2 are added to the custom tokens only when present.
     */
    private fun doLogin(htcmd: Htcmd) {
        if (!middleLayer.repository.featureConfig.isAutoLoginEnabled) {
            middleLayer.cookies.clear()
            navigator!!.closeCurrentScreen()
            return
        }

        if (middleLayer.getRepository().userInfo.isLoggedIn) {
            return
        }

        val username = htcmd.get<String>("username")
        val password = htcmd.get<String>("password")
        val temptoken = htcmd.get<String>("temptoken")
        val sessiontoken = if (temptoken != null) temptoken else htcmd.get<String>("sessionToken")
        val token = htcmd.get<String>("token")

        val customerId = htcmd.get<String>("customerID")
        val userId = htcmd.get<String>("userId")
        updateCustomerId(customerId, userId)

        model.stayOnPageAfterLogin(htcmd.get<String>("stayOnPage")?.toIntOrNull() == 1)

        var customTokens: HashMap<String, String> = hashMapOf()
        var ukeyToken = htcmd.get<String>("ukey")
        if (ukeyToken != null){
            customTokens.put("ukey", ukeyToken)
        }
        var externalToken2 = htcmd.get<String>("ExternalToken2")
        if (externalToken2 != null){
            customTokens.put("ExternalToken2", externalToken2)
        }

        // The redirect URL is decoded and resolved against the shown URL in decodeUrl and again
        // below; a null or empty value is passed on unchanged.
        var returnUrl = decodeUrl(htcmd.get<String>("redirect_url"));

        if (!returnUrl.isNullOrEmpty()) {
            try {
                returnUrl = URLDecoder.decode(returnUrl, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
            }

            returnUrl = Utils.handleRelativeUrl(returnUrl, view.shownUrl);
        }

        // TRACK_REGISTRATION is always true here, and OPEN_CASHIER and REDIRECT_URL are set as
        // well, unlike the bundle built in onCommand.
        val dollarSignParams = Bundle()
        dollarSignParams.putBoolean(AutoLoginExtras.OPEN_CASHIER, model.isOpenCashierAfterSignUp)
        dollarSignParams.putParcelable(AutoLoginExtras.GAME_INFO, model.currentGame)
        dollarSignParams.putString(AutoLoginExtras.REDIRECT_URL, returnUrl)
        dollarSignParams.putBoolean(AutoLoginExtras.TRACK_REGISTRATION, true)
        dollarSignParams.putSerializable(AutoLoginExtras.CUSTOM_TOKENS, customTokens)

        navigator!!.showAutoLogin(username, password, sessiontoken, token, dollarSignParams)
    }

    /**
     * Null or blank input is returned as is. Other input is URL-decoded as UTF-8, keeping the
     * original string if that throws UnsupportedEncodingException, and then resolved against the
     * view's current URL by Utils.handleRelativeUrl.
     */
    private fun decodeUrl(url: String?): String? {
        if (url == null || url.isBlank()) {
            return url
        }
        var result = url
        try {
            result = URLDecoder.decode(url, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
        }

        return Utils.handleRelativeUrl(result, view.shownUrl);
    }

    /**
     * Drops any earlier subscription first, so repeated calls from onResume and onCommand keep
     * only one.
     */
    private fun subscribeToLoginEvents() {
        unsubscribeFromLoginEvents()
        loginEventSubscription = RxBridge.create(middleLayer.userService.loginEventObservable)
                .subscribe { newState -> setLoginState(newState) }
    }

    private fun unsubscribeFromLoginEvents() {
        if (loginEventSubscription != null && !loginEventSubscription!!.isUnsubscribed) {
            loginEventSubscription!!.unsubscribe()
        }
    }

    /**
     * LoggedIn ends the subscription, then either stays on the page or opens the main screen,
     * following the model flag. It also sends autologin and on_sign_up events with the stored user
     * name and advertiser. Error opens the main screen and then login, and states not listed here
     * are ignored.
     */
    private fun setLoginState(loginEvent: LoginEvent) {
        Logger.d(TAG, loginEvent.toString())
        when (loginEvent.loginState) {
            LoginState.Loading -> if (showLoadingScreenOnLoading) {
                view.showProgressView()
            }
            LoginState.LoggedIn -> {
                unsubscribeFromLoginEvents()
                if (model.stayOnPageAfterLogin()) {
                    view.hideProgressView()
                } else {
                    navigator!!.goToMainScreen()
                }
                val userInfo = middleLayer.repository.userInfo
                val userName = userInfo.loginCredentials.userName
                middleLayer.analytics.sendEvent(Events.just("autologin").withPlaceholder("{username}", userName))
                middleLayer.analytics.sendEvent(Events.just("on_sign_up")
                        .withPlaceholder("{username}", userName)
                        .withPlaceholder("{promoCode}", userInfo.advertiser))

            }
            LoginState.Error -> {
                navigator!!.goToMainScreen()
                navigator!!.showLogin()
            }
            LoginState.ShowTermsAndConditions -> {
                view.hideProgressView()
                view.showTermsAndConditions(loginEvent.data)
            }
            LoginState.LoggedOut -> navigator!!.goToMainScreen()
            LoginState.ForceUpdate -> navigator!!.navigateToForceUpdateScreen()
            else -> {}
        }

    }

    /**
     * Example: an empty customerId with userId "42" sends "42"; if both are null or empty, the
     * tracker is not updated.
     */
    private fun updateCustomerId(customerId: String?, userId: String?) {
        var customerIdToUpdate = customerId
        if (customerId.isNullOrEmpty()) {
            customerIdToUpdate = userId
        }

        if (!customerIdToUpdate.isNullOrEmpty()) {
            middleLayer.analytics.getTracker().updateWithTrackerData(
                    TrackerData.Builder()
                        .setCustomerId(customerIdToUpdate)
                        .build())
        }
    }

    /**
     * Returns the first configured rule whose matcher fits. A null matcher field matches anything,
     * scheme, host and path must equal the parsed URI's parts, and inurl is a substring test on
     * the raw URL. For example, a matcher with only a host set matches any URL on that host. Any
     * exception is logged, and the result is null.
     */
    private fun getCallbackUrl(url: String) : CallbackUrlsConfig.CallbackUrl?{
        var callbackUrl : CallbackUrlsConfig.CallbackUrl? = null
        try {
            val  callbackUrlsConfig = middleLayer.repository.configs.callbackURLsConfig
            if(callbackUrlsConfig != null) {
                var uri = Uri.parse(url)
                for (item in callbackUrlsConfig) {
                    var matched = false
                    item?.matcher?.let { matcher ->
                        if (matcher.scheme == null || matcher.scheme?.equals(uri.scheme)!!){
                            if (matcher.host == null || matcher.host?.equals(uri.host)!!){
                                if (matcher.path == null || matcher.path?.equals(uri.path)!!){
                                    if (matcher.inurl == null || url.contains(matcher.inurl!!)){
                                        matched = true
                                    }
                                }
                            }
                        }
                    }
                    if (matched){
                        callbackUrl = item
                        break
                    }
                }
            }

        } catch (e:Exception){
            Logger.e(e.message)
        }
        return callbackUrl
    }

    /**
     * OpenUrlInBrowser is the only action handled here: it opens the URL in the browser and closes
     * this screen. The rule's isCancelsNavigation flag is returned.
     */
    private fun handleCallbackUrlActon(callbackUrl: CallbackUrlsConfig.CallbackUrl, url : String) : Boolean{
        callbackUrl.action?.let { action ->
            when (action) {
                CallbackUrlsConfig.CallbackUrlAction.OpenUrlInBrowser -> {
                    navigator!!.openUrlInBrowser(url)
                    navigator!!.closeCurrentScreen()
                }
            }
        }
        return callbackUrl.isCancelsNavigation
    }

    companion object {

        /**
         * Full-string patterns used by shouldOverrideUrlLoading; the first goes to the navigator,
         * the second is swallowed without loading.
         */
        const val HANDLED_SCHEMES = "(tel:|sms:|smsto:|mms:|mmsto:|mailto:).*"
        private var IGNORE_SCHEMES = "(wvjbscheme:|file:).*"

        /**
         * The query parameter and value read by isOpenInBrowser, and the urlsConfig key for the
         * session-loss redirect URL.
         */
        private var OPEN_IN_PARAM = "openIn"
        private var BROWSER = "browser"
        private var SESSION_DROP_DOWN_REDIRECT = "session_drop_down_redirect"

        private val TAG = ExternalPagePresenter::class.java.simpleName

    }
}
