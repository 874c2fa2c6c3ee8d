/*
 * Shows one web page inside a header-bearing screen. A Builder packs a URL or URL id and display
 * flags into the fragment arguments. createPresenter reads them back, builds and configures a
 * WebView, wires a UnifiedWebViewClient and picks a chrome client from the feature config. Page
 * events flow from the client through webViewStateChangedListener and the message observables into
 * the presenter, which calls the View methods here to load URLs, show progress, dialogs and
 * navigation state. The WebView is created once and, because the instance is retained,
 * onViewCreated re-attaches it and onDestroyView detaches it. File uploads pass through a camera
 * permission check, a chooser intent and onActivityResult, which answers the stored callback.
 */
package com.bralevo.unified.externalpage

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.core.content.FileProvider
import com.google.android.material.appbar.AppBarLayout
import com.bralevo.middle.data.Repository
import com.bralevo.middle.features.krise.KRiseHelper
import com.bralevo.nativeclient.view.ClockWidget
import com.bralevo.unified.BackButtonSupportFragment
import com.bralevo.unified.R
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.fa.FAHelper
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import com.bralevo.unified.commons.webkit.WebviewPermissionHandler
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.header.HeaderView
import com.bralevo.unified.login.weblogin.WebLoginFragment
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.StyleHelper
import com.bralevo.unified.view.LoadingView
import com.bralevo.utils.FeatureHelper

import java.io.File

import rx.Completable
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * Acts as the contract View for the presenter, receives retry and terms alert buttons, handles
 * clicks on the back/forward navigation buttons and takes part in system back handling.
 */
class ExternalPageFragment : HeaderFragment<ExternalPageContract.Presenter, ExternalPageContract.Navigator>(),
    ExternalPageContract.View, AlertButtonListener, View.OnClickListener, BackButtonSupportFragment {

    /**
     * Set by stopLoading and cleared by onPageStarted. While it is set, onPageFinished still
     * refreshes titles and buttons but does not notify the presenter, so a page stopped on purpose
     * is not reported as finished.
     */
    private var stopped: Boolean = false
    private var urlId: String? = null
    /**
     * Holds a value only when the builder received a URL that URLUtil accepts; any other input to
     * withUrl ends up in urlId instead, leaving this null.
     */
    private var url: String? = null
    private var title: String? = null
    private var query: Bundle? = null
    /**
     * Whether the back/forward panel may be shown at all; onViewCreated turns it off for good when
     * the style config has no navigation panel entry.
     */
    private var withNavigation: Boolean = false
    private var hideSearch: Boolean = false
    private lateinit var webViewContainer: ViewGroup
    private lateinit var popupWebViewContainer: ViewGroup
    /**
     * Created in createPresenter and asserted non-null afterwards, for example when state is
     * saved.
     */
    private var model: ExternalPageModel? = null
    private var navPanel: View? = null
    private var backNavigationButton: View? = null
    private var forwardNavigationButton: View? = null
    private var headerLayout: View? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Holds the deposit, fb registration and KRise message subscriptions; released only in
     * onDestroy, not with the view.
     */
    private var subscription: CompositeSubscription? = null
    /**
     * Comes from the feature config; the clock is shown only when both this and
     * hiddenTimeStatusBar are true.
     */
    private var shouldShowClock: Boolean = false
    private var hiddenTimeStatusBar: Boolean = false
    private var topClockWidget: ClockWidget? = null
    override var action: Action? = null
    /**
     * Built in createPresenter, so every method that touches it relies on createPresenter having
     * run first; the lateinit access throws otherwise.
     */
    private lateinit var webView: WebView
    /**
     * Created by DialogSupportChromeClient when the page opens a window. It is re-added in
     * onViewCreated and removed in onDestroyView, so a popup survives view recreation like the
     * main WebView.
     */
    private var popupWebView: WebView? = null
    private val webviewPermissionsHandler: WebviewPermissionHandler = WebviewPermissionHandler()
    /**
     * Stored by onShowFileChooser and answered, then cleared, in onActivityResult.
     */
    private var fileChooserPathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output target handed to the camera intent; onActivityResult returns it when an OK chooser
     * result carries no data.
     */
    private var capturedImageURI: Uri? = null
    private lateinit var webViewClient: UnifiedWebViewClient

    private var loadingView: LoadingView? = null

    /**
     * Collects the options and writes each under a fixed key in setupArgs; createPresenter reads
     * the same keys back, so keys on both sides must stay in step.
     */
    class Builder : HeaderFragment.Builder<ExternalPageFragment>() {

        private var urlId: String? = null
        private var url: String? = null
        private var title: String? = null
        private var withNavigation: Boolean = false
        private var hideSearch: Boolean = false
        private var gameInfo: GameInfo? = null
        private var query: Bundle? = null
        private var zoomSupported: Boolean = false
        private var hiddenTimeStatusBar: Boolean = false
        private var reloadPageOnResumeAfterUserStateChanged: Boolean = false
        private var action: Action? = null
        private var openNewWindowUrlInExternalBrowser: Boolean = false

        /**
         * Only a URL that URLUtil accepts as valid goes to url. Anything else, including null, is
         * routed to withUrlId, so withUrl("help") sets urlId to "help" and leaves any earlier url
         * untouched.
         */
        fun withUrl(url: String?) = apply {
            if (URLUtil.isValidUrl(url))
                this.url = url
            else
                withUrlId(url)
        }

        fun withUrlId(urlId: String?) = apply {
            this.urlId = urlId
        }

        fun withTitle(title: String?) = apply {
            this.title = title
        }

        fun withGameInfo(gameInfo: GameInfo?) = apply {
            this.gameInfo = gameInfo
        }

        fun withNavigation() = apply { withNavigation = true }

        fun hideSearch() = apply { hideSearch = true }

        fun withAction(action: Action?) = apply {
            this.action = action
        }

        fun withQuery(query: Bundle?) = apply {
            this.query = query
        }

        fun withZoom() = apply { zoomSupported = true }

        fun hiddenTimeStatusBar(hiddenTimeStatusBar: Boolean) = apply {
            this.hiddenTimeStatusBar = hiddenTimeStatusBar
        }

        fun reloadPageOnResumeAfterUserStateChanged(reload: Boolean) = apply {
            this.reloadPageOnResumeAfterUserStateChanged = reload
        }

        fun openNewWindowUrlInExternalBrowser(open: Boolean) = apply {
            this.openNewWindowUrlInExternalBrowser = open
        }

        /**
         * Every key is written even when null or false. The action is stored only when set, and
         * stored by ordinal, so reading it back depends on Action keeping the same constant order;
         * when absent, createPresenter falls back to Action.None.
         */
        override fun setupArgs(args: Bundle) {
            super.setupArgs(args)
            args.putString(URL, url)
            args.putString(URL_ID, urlId)
            args.putString(TITLE, title)
            args.putBoolean(WITH_NAVIGATION, withNavigation)
            args.putBoolean(HIDE_SEARCH, hideSearch)
            args.putParcelable(CURRENT_GAME, gameInfo)
            args.putBundle(QUERY, query)
            args.putBoolean(ZOOM_SUPPORTED, zoomSupported)
            args.putBoolean(HIDDEN_TIME_STATUS_BAR, hiddenTimeStatusBar)
            args.putBoolean(RELOAD_PAGE_ON_RESUME_AFTER_USER_STATE_CHANGED, reloadPageOnResumeAfterUserStateChanged)
            args.putBoolean(OPEN_NEW_WINDOW_URLS_IN_EXTERNAL_BROWSER, openNewWindowUrlInExternalBrowser)
            action?.let { args.putInt(ACTION, it.ordinal) }
        }

        override fun createFragment() = ExternalPageFragment()

        /**
         * A URL id equal to the deposit type id, compared ignoring case, turns off the deposit
         * button before the base builder builds. An invalid URL passed to withUrl counts as well,
         * because it lands in urlId.
         */
        override fun build(): ExternalPageFragment {
            if (urlId?.equals(UrlType.DEPOSIT.id(), true) == true) {
                noDepositButton()
            }

            return super.build()
        }
    }

    /**
     * Falls back to WEB_PAGE when no URL id was given; a fragment built from a valid https URL
     * reports "web_page".
     */
    override val screenName: String? get() = if (urlId.isNullOrEmpty()) WEB_PAGE else urlId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the raw argument instead of the urlId field, which is filled only later in
        // createPresenter. The exact id "krise" (case-sensitive) removes the header.
        requireArguments().getString(URL_ID)?.let {
            if (it == "krise")
                setNoHeader(true)
        }

    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun createPresenter(savedInstanceState: Bundle?): ExternalPageContract.Presenter {
        // Keeps this instance, and with it the WebView built below, across configuration changes;
        // onViewCreated then adds the same WebView to the new layout.
        retainInstance = true

        urlId = requireArguments().getString(URL_ID)
        url = requireArguments().getString(URL)
        title = requireArguments().getString(TITLE)
        query = requireArguments().getBundle(QUERY)
        withNavigation = requireArguments().getBoolean(WITH_NAVIGATION)
        hideSearch = requireArguments().getBoolean(HIDE_SEARCH)
        hiddenTimeStatusBar = requireArguments().getBoolean(HIDDEN_TIME_STATUS_BAR, false)
        val zoomSupported = requireArguments().getBoolean(ZOOM_SUPPORTED)
        val reloadPageOnResumeAfterUserStateChanged =
            requireArguments().getBoolean(RELOAD_PAGE_ON_RESUME_AFTER_USER_STATE_CHANGED)
        // With no ACTION argument the default is the ordinal of Action.None, so the lookup always
        // has a valid index for bundles written by setupArgs.
        action = Action.values()[requireArguments().getInt(ACTION, Action.None.ordinal)]

        val openNewWindowUrlsInExternalBrowser = requireArguments().getBoolean(OPEN_NEW_WINDOW_URLS_IN_EXTERNAL_BROWSER)

        val repository: Repository = middle.repository

        if (repository.featureConfig != null) {
            shouldShowClock = repository.featureConfig.shouldShowClockOnExternalPageFromGame()
        }

        webView = NestedWebView(context)
        // The wide viewport stays off unless zoom is supported, in which case it is switched on
        // together with the zoom controls. Multiple windows are enabled only when login via fb is
        // on, which is what lets DialogSupportChromeClient.onCreateWindow be called.
        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = false
            domStorageEnabled = true
            if (zoomSupported) {
                builtInZoomControls = true
                setSupportZoom(true)
                useWideViewPort = true
                displayZoomControls = true
            }
            if (repository.featureConfig != null && repository.featureConfig.isLoginViaFbEnabled) {
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
            }
            // From Lollipop on, third-party cookies are accepted for this WebView, and insecure
            // HTTP subresources are refused on HTTPS pages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptThirdPartyCookies(webView, true)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

        }

        // Stays null when the repository has no command params mapping; the client then gets no
        // command parameter data.
        val commandParamsData = if (repository.commandParamsMapping != null) {
            repository.commandParamsMapping?.getHtcmdCommandParamsData()
        } else null

        webViewClient = UnifiedWebViewClient(
            null,
            repository.featureConfig != null && repository.featureConfig.isJsInterfaceEnabled,
            commandParamsData
        )

        // The JS interface, the state listener and the SSL setting are all applied to the client
        // before it is attached to the WebView further down.
        webViewClient.injectJavaScriptInterface(webView)
        webViewClient.setWebViewStateListener(webViewStateChangedListener)
        webViewClient.setIgnoreSslErrors(repository.featureConfig != null && repository.featureConfig.isIgnoreSslErrors)

        // Only with KRise enabled: post messages from the page are consumed on the main thread.
        // The consumer answers requests by running JavaScript, and opens games or closes the
        // screen through the presenter. Stream errors are only logged.
        if(repository.featureConfig.isKriseEnabled) {
            webViewClient.injectPostMessageInterface(webView)
            webViewClient.postMessagesObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object: KRiseHelper.RequestConsumer(middle.userService, middle.gamesRepository) {
                        override fun makeRequest(request: String) {
                            // The request text is placed verbatim into SEND_POST_MESSAGE, so it
                            // must already be a valid JavaScript argument; {"a":1} becomes
                            // window.nw.sendToCP({"a":1});.
                            executeJs(String.format(SEND_POST_MESSAGE, request))
                        }

                        override fun openGame(gameId: String) {
                            presenter?.openGame(gameId)
                        }

                        override fun close() {
                            presenter?.onCloseKRiseScreen()
                        }
                    },
                    { throwable -> Logger.e(throwable) }
                )
        }


        webView.webViewClient = webViewClient
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The dialog-supporting chrome client is used when login via fb or the web file chooser is
        // enabled. Otherwise, if new-window links go to the external browser, a minimal client
        // handles only onCreateWindow. If neither applies, no chrome client is set here.
        val useChromeClient = if (repository.featureConfig.isLoginViaFbEnabled
            || repository.featureConfig.isWebviewFileChooserEnabled
        ) true else false
        if (repository.featureConfig != null && useChromeClient) {
            // File access is granted only together with the dialog-supporting client, which serves
            // the page's file inputs.
            webView.settings.allowFileAccess = true
            webView.webChromeClient = object : DialogSupportChromeClient() {
                override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                    // Both console callbacks funnel into one logger call tagged with
                    // WebLoginFragment's simple name, written as message at source:line.
                    onConsoleMessageRecieved(message, lineNumber, sourceID)
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    onConsoleMessageRecieved(
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId()
                    )
                    // Returning true marks the console message as handled by this client.
                    return true
                }

                fun onConsoleMessageRecieved(message: String, lineNumber: Int, sourceID: String) {
                    Logger.v(
                        WebLoginFragment::class.java.simpleName, "$message at $sourceID:$lineNumber"
                    )
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onPermissionRequest(request: PermissionRequest) {
                    Logger.d("onPermissionRequest: $request")
                    // The handler receives the fragment so it can ask for runtime permissions; the
                    // answer comes back through onRequestPermissionsResult.
                    webviewPermissionsHandler.handleWebviewPermissionRequest(request, this@ExternalPageFragment)
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    super.onPermissionRequestCanceled(request)
                    Logger.d("onPermissionRequestCanceled: $request")
                }
            }
        } else if (openNewWindowUrlsInExternalBrowser) {
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = object : WebChromeClient() {
                // When the tap hit a plain link (SRC_ANCHOR_TYPE with the URL in extra), the URL
                // goes to the presenter and false is returned, so no new WebView window is
                // created. Every other case returns true.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    val result = view?.hitTestResult
                    val data = result?.extra

                    if (result?.type == WebView.HitTestResult.SRC_ANCHOR_TYPE && data != null) {
                        presenter?.onOpenUrlInNewWindow(data)
                        return false
                    }
                    return true
                }
            }
        }

        // The device print component receives the WebView and the client's message stream.
        middle.devicePrint.inject(webView, webViewClient.messagesObservable as Observable<String?>)

        // The deposit and fb registration handlers both listen on messagesObservable. The KRise
        // handler listens on the post message stream, which buffers up to 200 pending items when
        // the subscriber falls behind.
        subscription = CompositeSubscription().apply {
            this.add(webViewClient.messagesObservable.subscribe(onDeposit))
            this.add(webViewClient.messagesObservable.subscribe(onFacebookRegistration))
            this.add(webViewClient.postMessagesObservable.onBackpressureBuffer(200).subscribe(onKRiseEvent))
        }

        val gameInfo = requireArguments().getParcelable<GameInfo?>(CURRENT_GAME)
        model = ExternalPageModel(
            context,
            webViewClient,
            middle,
            urlId,
            url,
            gameInfo,
            query
        )
        // Restores the model's stay-on-page flag. It is true when there is no saved state at all,
        // while a saved bundle without the key reads as false.
        model!!.stayOnPageAfterLogin(savedInstanceState?.getBoolean(STAY_ON_PAGE_AFTER_LOGIN) ?: true)
        // The presenter shares the same model instance that onSaveInstanceState later queries.
        return ExternalPagePresenter(
            view = this,
            navigator = navigator as ExternalPageContract.Navigator,
            model = model!!,
            middleLayer = middle,
            reloadPageOnResumeAfterUserStateChanged = reloadPageOnResumeAfterUserStateChanged
        )
    }

    /**
     * Expects messages of the form type:amount:currency, with the type compared ignoring case.
     * madeFirstDeposit:25:EUR sends first_deposit_successful with amount 25 and currency EUR.
     * madeDeposit:25:EUR sends deposit_successful and also adds the username. Trailing empty
     * pieces are dropped, so "madeDeposit:25:" has only two parts and is ignored, as are other
     * types and part counts.
     */
    private val onDeposit = Action1<String> { message ->
        message?.let {
            val payload = message.split(Regex(pattern = ":")).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (payload.size == 3) {
                val type = payload[0]
                val amount = payload[1]
                val currency = payload[2]
                if (ACTION_FIRST_DEPOSIT.equals(type, ignoreCase = true)) {
                    middle.analytics.sendEvent(
                        Events.just("first_deposit_successful").withPlaceholder("{amount}", amount)
                            .withPlaceholder("{currency}", currency)
                    )
                } else if (ACTION_DEPOSIT.equals(type, ignoreCase = true)) {
                    middle.analytics.sendEvent(
                        Events.just("deposit_successful")
                            .withPlaceholder("{username}", middle.repository.userInfo.loginCredentials.userName)
                            .withPlaceholder("{amount}", amount)
                            .withPlaceholder("{currency}", currency)
                    )
                }
            }
        }
    }

    /**
     * Reacts to checkFbLoginStatus arriving on the post message stream by starting registration
     * through the presenter with the host activity.
     */
    private val onKRiseEvent = Action1<String> { message ->
        if (ACTION_FB_LOGIN_STATUS == message) {
            presenter?.facebookRegistration(requireActivity())
        }
    }

    /**
     * Same reaction as onKRiseEvent, but for checkFbLoginStatus arriving on the regular message
     * stream.
     */
    private val onFacebookRegistration = Action1<String> { message ->
        if (ACTION_FB_LOGIN_STATUS == message) {
            presenter?.facebookRegistration(requireActivity())
        }
    }


    /**
     * From KitKat on, the script is evaluated directly and its result is dropped. Older versions
     * wrap it as the body of an anonymous function in a javascript: URL.
     */
    @SuppressLint("JavascriptInterface")
    private fun executeJs(js: String){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.evaluateJavascript(js, null)
        } else{
            webView.loadUrl("javascript:(function(){$js})()")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The WebView permission handler gets the result first; only results it does not claim
        // reach the base fragment.
        if (!webviewPermissionsHandler.handlePermissionRequestResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_external_page, container, false)
    }

    /**
     * Reads the navbar button, loading, progress and navigation panel styles from the
     * "webview_navbar:external_page" config style, the same string configType returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val styles = middle.lobbyRepository.commonStyles
        val style = styles.requireConfigStyle("webview_navbar:external_page")
        val backNavButton = style.getContentStyle(BACK_NAVIGATION_BUTTON)
        val forwardNavButton = style.getContentStyle(FORWARD_NAVIGATION_BUTTON)
        val loading = style.getContentStyle(LOADING)
        val progress = style.getContentStyle("progress:progress_")
        val navigationPanel = style.getContentStyle(NAVIGATION_PANEL)

        appBarLayout = view.findViewById(R.id.main_appbar)
        headerLayout = view.findViewById(R.id.header_layout)

        headerView?.addMode(HeaderView.MODE_TITLE)
        if (hideSearch) {
            headerView?.removeMode(HeaderView.MODE_SEARCH)
            subHeaderView?.hideSearchButton()
        }

        // The retained WebView is added to this layout's container. It can be added only because
        // onDestroyView removed it from the previous one, since a view with a parent cannot be
        // added again.
        webViewContainer = view.requireViewById(R.id.externalPageWebViewContainer)
        popupWebViewContainer = view.requireViewById(R.id.externalPagePopupWebViewContainer)
        webViewContainer.addView(webView)
        webView.setDownloadListener(downloadListener)

        // A popup window still open from before recreation is put back on top of the page.
        popupWebView?.let { popupWebViewContainer.addView(it) }
        loadingView = view.findViewById(R.id.externalPageLoadingView)
        loadingView?.progressView?.isIndeterminate = true
        navPanel = view.findViewById(R.id.external_page_nav_panel)
        backNavigationButton = view.findViewById(R.id.external_navigation_back)
        forwardNavigationButton = view.findViewById(R.id.external_navigation_forward)
        topClockWidget = view.findViewById(R.id.clock_widget)
        backNavigationButton?.setOnClickListener(this)
        forwardNavigationButton?.setOnClickListener(this)

        StyleHelper.applyButtonStyle(backNavigationButton!!, backNavButton)
        StyleHelper.applyButtonStyle(forwardNavigationButton!!, forwardNavButton)
        // When a loading style exists, the default background is cleared first so the style
        // defines the look alone.
        if (loading != null) {
            loadingView?.background = null
            StyleHelper.applyViewStyle(loadingView!!, loading)
        }
        if (progress != null) {
            loadingView?.progressView?.applyStyle(progress)
        }

        if (title != null) {
            headerView?.title = title
        }

        // The check is posted to the main thread, so it runs after the rest of this method and may
        // overwrite the panel visibility set below.
        checkNavigationButtonsState()

        // After recreation, panel and loading visibility come from saved state, with the panel
        // shown only if navigation is allowed. On first creation the panel shows only when the
        // WebView already has history in either direction.
        if (savedInstanceState != null) {
            navPanel?.visibility =
                if (withNavigation && savedInstanceState.getBoolean(
                        NAV_BAR_VISIBLE,
                        false
                    )
                ) View.VISIBLE else View.GONE
            loadingView?.visibility =
                if (savedInstanceState.getBoolean(LOADING_VIEW_VISIBLE, false)) View.VISIBLE else View.GONE
        } else {
            navPanel?.visibility = if (withNavigation && (webView.canGoBack() || webView.canGoForward())) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Without a navigation panel style, navigation is switched off for this fragment's
        // lifetime, which also stops hideProgressView and checkNavigationButtonsState from showing
        // the panel later.
        if (navigationPanel != null) {
            StyleHelper.applyViewStyle(navPanel!!, navigationPanel)
        } else {
            withNavigation = false
            navPanel?.visibility = View.GONE
        }

        if (shouldShowClock && hiddenTimeStatusBar) {
            showClock()
        }

        // When the login panel is not sticky, the header scrolls away with the content, comes back
        // on any upward scroll and snaps; otherwise the flags are cleared so it stays fixed. The
        // cast requires header_layout to sit directly in an AppBarLayout.
        if (!middle.repository.featureConfig.isStickyLoginPanel) {
            (headerLayout?.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                HEADER_LAYOUT_SCROLL_FLAGS
        } else {
            (headerLayout?.layoutParams as AppBarLayout.LayoutParams).scrollFlags = 0
        }
    }

    /**
     * With local time enabled, only the prefix is set and the offset is left alone. Otherwise
     * server time is requested or the offset is reset. The widget is enabled before show is
     * called.
     */
    private fun showClock() {
        topClockWidget?.isClockWidgetEnable = true
        if (middle.repository.configs.licenseeSettings.showLocalTime) {
            topClockWidget?.setPrefix(I18N.get("GAMEUI_TOP_BAR_LOCAL_TIME_PREFIX"))
        } else {
            showServerTimeIfNeed()
        }
        topClockWidget?.show()
        topClockWidget?.visibility = View.VISIBLE
    }

    /**
     * Server time is requested only when the system time feature is on, the user is logged in and
     * the server time setting is on; the presenter answers through showServerTime. In every other
     * case the offset is set to 0.
     */
    private fun showServerTimeIfNeed() {
        val settings = middle.settings
        val user = middle.repository.userInfo
        if (FeatureHelper.isSystemTimeEnabled(middle.repository) && user.isLoggedIn && settings.isServerTimeEnabled) {
            presenter?.requestServerTime()
        } else {
            topClockWidget?.setTimeOffset(0)
        }
    }

    /**
     * The value from the presenter is applied as the clock's time offset exactly as received.
     */
    override fun showServerTime(time: Long) {
        topClockWidget?.setTimeOffset(time)
    }

    /**
     * Resume and pause are forwarded to both the client and the WebView, in that order.
     */
    override fun onResume() {
        super.onResume()
        webViewClient.onResume()
        webView.onResume()
    }

    @SuppressLint("NewApi")
    override fun onPause() {
        super.onPause()
        webViewClient.onPause()
        webView.onPause()
    }

    /**
     * Saves panel and loading visibility and the model's stay-on-page flag, which onViewCreated
     * and createPresenter read back. It asserts that the view and the model exist at that point.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(NAV_BAR_VISIBLE, navPanel!!.visibility == View.VISIBLE)
        outState.putBoolean(LOADING_VIEW_VISIBLE, loadingView!!.visibility == View.VISIBLE)
        outState.putBoolean(STAY_ON_PAGE_AFTER_LOGIN, model!!.stayOnPageAfterLogin())
    }

    /**
     * Only detaches the WebView and any popup; they stay alive in the retained instance and are
     * re-added by the next onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        webViewContainer.removeView(webView)
        popupWebView?.let { popupWebViewContainer.removeView(it) }
    }

    /**
     * Subscriptions and the state listener are released only when the fragment itself is
     * destroyed, so page events keep reaching the presenter while the view is being recreated.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        webViewClient.removeWebViewStateListener()
    }

    override fun onSystemBackButtonPressed(): Boolean {
        // While FAHelper reports the UI as blocked, the back press is consumed by returning true
        // without reaching the presenter. A null value counts as not blocked.
        return if (FAHelper.isUiBlocked.value != true) {
            presenter!!.onSystemBackButtonPressed()
        } else {
            true
        }
    }

    override fun onClick(v: View) {
        // Only back navigation checks the blocked state; forward navigation always goes to the
        // presenter.
        if (v === backNavigationButton) {
            if (FAHelper.isUiBlocked.value != true) {
            presenter!!.onBackNavigation()
            }
        } else if (v === forwardNavigationButton) {
            presenter!!.onForwardNavigation()
        }
    }

    override fun onBackButtonClicked() {
        if (FAHelper.isUiBlocked.value != true) {
            // Hides the keyboard of the focused view before the base class handles the header back
            // button.
            AndroidUtils.hideKeyboard(activity?.currentFocus)
            super.onBackButtonClicked()
        }
    }

    /**
     * Returns what the WebView currently shows, which can differ from the url argument after
     * redirects or navigation.
     */
    override fun getShownUrl(): String? {
        return webView.url
    }

    override fun loadUrl(url: String?): Boolean {
        Logger.d(TAG, "loadUrl: ${url!!}")
        if (!url.equals(webView.url, true)) {
            if (middle.repository.licenseeEnvironmentConfig.needClearLocalStorage()) {
                WebStorage.getInstance().deleteAllData()
            }
            webView.loadUrl(url)
            return true
        }
        return false
    }

    /**
     * Reloads the url from the arguments, not the current page. With only a URL id given, url is
     * null and nothing happens.
     */
    override fun reload() {
        url?.let { webView.loadUrl(it) }
    }

    /**
     * Expands the app bar without animation and hides the loading view. The panel comes back only
     * when navigation is allowed and there is history; the layout listener removes itself after
     * the first layout pass.
     */
    override fun hideProgressView() {
        appBarLayout!!.setExpanded(true, false)

        headerLayout!!.requestLayout()
        loadingView!!.visibility = View.GONE
        if (withNavigation
            && (webView.canGoBack() || webView.canGoForward())
        ) {
            navPanel!!.visibility = View.VISIBLE
            navPanel!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    navPanel!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    webViewContainer.setPadding(
                        webViewContainer.paddingLeft, webViewContainer.paddingTop,
                        webViewContainer.paddingRight, webViewContainer.paddingBottom
                    )
                }
            })
        }
    }

    /**
     * The navigation panel is hidden for as long as the loading view is shown.
     */
    override fun showProgressView() {
        headerLayout!!.requestLayout()
        navPanel!!.visibility = View.GONE
        loadingView!!.visibility = View.VISIBLE
    }

    override fun goBack() {
        webView.goBack()
    }

    override fun goForward() {
        webView.goForward()
    }

    /**
     * Mode 4 builds a single OK button that reports close. Mode 1 builds close and retry buttons,
     * and mode 2 builds close and OK buttons. Any other mode shows the message with no buttons set
     * here. The buttons come back under ALERT_ID_RETRY in onAlertButtonClicked.
     */
    override fun showRetryDialog(message: String, mode: Int) {
        val builder = Alert.builder()
            .requestId(ALERT_ID_RETRY)
            .message(message)

        when (mode) {
            4 -> {
                builder.positiveButtonId(ALERT_BUTTON_ID_CLOSE)
                    .positiveButton(I18N.get("LOBBY_BUTTON_OK"))
            }
            1 -> {
                builder.negativeButtonId(ALERT_BUTTON_ID_CLOSE)
                    .negativeButton(I18N.get("LOBBY_POPUP_CLOSE"))
                    .positiveButtonId(ALERT_BUTTON_ID_RETRY)
                    .positiveButton(I18N.get("LOBBY_POPUP_RETRY"))
            }
            2 -> {
                builder.negativeButtonId(ALERT_BUTTON_ID_CLOSE)
                    .negativeButton(I18N.get("LOBBY_POPUP_CLOSE"))
                    .positiveButtonId(ALERT_BUTTON_ID_OK)
                    .positiveButton(I18N.get("LOBBY_BUTTON_OK"))
            }
        }
        builder.show(childFragmentManager, RETRY_DIALOG)
    }

    override fun stopLoading() {
        // The flag makes the onPageFinished that follows a stop skip the presenter.
        stopped = true
        webView.stopLoading()
    }

    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Retry dialog buttons map to presenter calls by the ids set in showRetryDialog; unknown
        // ids are ignored.
        if (requestId == ALERT_ID_RETRY) {
            when (buttonType) {
                (ALERT_BUTTON_ID_CLOSE) -> presenter!!.onCloseClicked()
                (ALERT_BUTTON_ID_RETRY) -> presenter!!.onRetryClicked()
                (ALERT_BUTTON_ID_OK) -> presenter!!.onOkClicked()
            }
        }

        // terms and conditions dialog, button type 0 accepts
        if (requestId == 18) {
            // Any button type other than Alert.DEFAULT_POSITIVE_ID is passed on as a decline.
            presenter!!.acceptTermsAndConditions(buttonType == Alert.DEFAULT_POSITIVE_ID)
        }
    }

    /**
     * Enables each button according to the WebView history and shows the panel only if navigation
     * is allowed and at least one direction is possible. The work is scheduled on the main thread
     * with subscribeOn, so views and the WebView are touched there whatever thread calls this, and
     * the update happens after the current main-thread task.
     */
    private fun checkNavigationButtonsState() {
        Completable.fromAction(object : Action0 {
            override fun call() {
                backNavigationButton!!.isEnabled = webView.canGoBack()
                forwardNavigationButton!!.isEnabled = webView.canGoForward()
                if (!withNavigation || !backNavigationButton!!.isEnabled && !forwardNavigationButton!!.isEnabled) {
                    navPanel!!.visibility = View.GONE
                } else {
                    navPanel!!.visibility = View.VISIBLE
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    /**
     * The script is posted to the WebView's queue and its result is ignored. Before KitKat it goes
     * to loadUrl unchanged, so the script must then already be a javascript: URL.
     */
    override fun evaluateJavascript(script: String) {
        webView.post(object : Runnable {
            override fun run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, EvaluateJavascriptCallback)
                } else {
                    webView.loadUrl(script)
                }
            }
        })
    }

    override val configType: String
        get() = "webview_navbar:external_page"

    /**
     * Read from a boolean resource, so the answer can differ by resource configuration.
     */
    override fun shouldLogoutAfterLostConnection(): Boolean {
        return resources.getBoolean(R.bool.logoutAfterLostConnection)
    }

    /**
     * Only the first title sticks: once the title holds text, later calls, including the one from
     * onPageFinished, are ignored.
     */
    override fun setTitle(title: String?) {
        if (TextUtils.isEmpty(this.title)) {
            this.title = title
            headerView.title = title
        }
    }

    /**
     * Shows the terms page loaded from data, with accept and decline buttons; the choice comes
     * back through onAlertButtonClicked under request id 18.
     */
    override fun showTermsAndConditions(data: String) {
        Alert.builder()
            .requestId(18)
            .title(I18N.get("LOBBY_TEXT_TERMS_AND_CONDITIONS"))
            .contentUrl(data)
            .positiveButton(I18N.get("LOBBY_POPUP_ACCEPT"))
            .negativeButton(I18N.get("LOBBY_POPUP_DECLINE"))
            .show(childFragmentManager, null)
    }

    /**
     * On success, the callback gets the result plus a JSON string built from the username and
     * session token. A throwable that is not an Exception is wrapped, so onError always receives
     * an Exception.
     */
    override fun startFacebookRegistration(callBack: FacebookRegCallBack, activity: Activity) {
        middle.userService.facebookRegistration(activity).subscribe({ result ->
            callBack.onSuccess(result, JsFacebookSuccessAction.toJson(result.userName, result.sessionToken))
        }, { error -> callBack.onError(error as? Exception ?: Exception(error)) })
    }

    override fun fragmentCanSuspendDialog(): Boolean {
        return true
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun showFileChooser(isCameraAllowed: Boolean) {
        val photoStorageWrapper = PhotoStorageWrapper()
        val targetDir: File? = photoStorageWrapper.getImageFile(
            requireActivity().applicationContext?.packageName?: ""
        )
        // The URI uses the authority packageName + ".files". When no target file is returned, the
        // URI stays null and the camera option is left out.
        capturedImageURI = targetDir?.let { FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".files", it) }
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI)
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "*/*"

        // The chooser is given an empty title.
        val chooser = Intent.createChooser(contentSelectionIntent, "")
        if (isCameraAllowed && capturedImageURI != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
        }
        startActivityForResult(chooser, FILECHOOSER_RESULTCODE)
    }

    /**
     * Bridges UnifiedWebViewClient callbacks to the presenter. As a property initialized at
     * construction, it already exists when createPresenter hands it to the client.
     */
    private val webViewStateChangedListener = object : UnifiedWebViewClient.StateChangedListener {
        override fun onPageTimeout() {
            presenter?.onPageTimeout()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Without a presenter, or with a presenter answering false, the WebView loads the URL
            // itself.
            return presenter?.shouldOverrideUrlLoading(url) == true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            stopped = false
            presenter?.onPageStarted(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(view.title) && (TextUtils.isEmpty(url) || !url.replace(
                    "http://", ""
                ).replace("https://", "").equals(view.title, true) && !url.equals(
                    view.title,
                    true
                ))
            ) {
                setTitle(view.title)
            }
            // History may have changed with this page, so the button state is refreshed on every
            // finish.
            checkNavigationButtonsState()
            if (presenter != null && !stopped) {
                presenter!!.onPageFinished()
            }


        }

        // Load errors and SSL errors are reported to the presenter the same way, without their
        // details.
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            presenter?.onWebViewError()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
            presenter?.onWebViewError()
        }

        override fun onInterceptRequest() {
            // Refreshes the buttons on request interception too, since history can change without
            // a page finish.
            checkNavigationButtonsState()
        }
    }

    /**
     * Passes every download detail unchanged to the presenter and asserts that the presenter
     * exists.
     */
    private val downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        presenter!!.onDownloadStarted(url, userAgent, contentDisposition, mimetype, contentLength)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private open inner class DialogSupportChromeClient : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Each request replaces popupWebView with a new instance built on the application
            // context.
            popupWebView = WebView(requireActivity().applicationContext)

            popupWebView!!.isVerticalScrollBarEnabled = false
            popupWebView!!.isHorizontalScrollBarEnabled = false
            // The popup's client gets no command params and no state listener, so its events do
            // not reach the presenter.
            popupWebView!!.webViewClient = UnifiedWebViewClient(
                null,
                middle.repository.featureConfig.isJsInterfaceEnabled
            )
            // windows opened or closed from the popup are handled by this client
            popupWebView!!.webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    return this@DialogSupportChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }

                override fun onCloseWindow(window: WebView) {
                    this@DialogSupportChromeClient.onCloseWindow(window)
                }
            }
            // The popup runs JavaScript and does not save passwords.
            popupWebView!!.settings.javaScriptEnabled = true
            popupWebView!!.settings.savePassword = false
            popupWebView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The new WebView is handed back through the WebViewTransport in resultMsg, and
            // sendToTarget delivers it so the requested page loads there. Returning true confirms
            // a window was created.
            popupWebViewContainer.addView(popupWebView)
            (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Only the current popup is closed; it is hidden and taken out of the container.
            if (window === popupWebView) {
                popupWebView?.visibility = View.GONE
                popupWebViewContainer.removeView(popupWebView)
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // The callback is saved before the permission check, so it is available to
            // onActivityResult either way.
            fileChooserPathCallback = filePathCallback
            // On Marshmallow and later, without camera permission and with the permission neither
            // permanently denied nor cancelled, the permission is requested and false is returned,
            // so no chooser opens on this call.
            if (AndroidUtils.isMarshmallowOrLater()
                            && !webviewPermissionsHandler.hasCameraPermissions(context)
                            && !webviewPermissionsHandler.isNeverAskAgainCameraPermission(activity)
                            && !webviewPermissionsHandler.isCameraPermissionCancelled()) {
                webviewPermissionsHandler.requestCameraPermissions(this@ExternalPageFragment)
                return false
            }
            // Otherwise the chooser opens, offering the camera only if the permission is held.
            showFileChooser(webviewPermissionsHandler.hasCameraPermissions(context))

            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-OK result for any request code answers a pending file chooser with null and clears
        // it.
        if (Activity.RESULT_OK != resultCode) {
            fileChooserPathCallback?.onReceiveValue(null)
            fileChooserPathCallback = null
            return
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == fileChooserPathCallback) return
            // A picked content URI wins; without data, the camera target URI is returned, or null
            // when none was prepared.
            if (data != null && data.data != null) {
                val results: Array<Uri>? = arrayOf(data.data!!)
                fileChooserPathCallback!!.onReceiveValue(results)
            } else {
                val results: Array<Uri>? = capturedImageURI?.let { arrayOf(it) }
                fileChooserPathCallback!!.onReceiveValue(results)
            }
        }
        // The callback is cleared after every call, so each chooser callback is answered at most
        // once.
        fileChooserPathCallback = null
    }

    /**
     * Discards evaluateJavascript results.
     */
    private object EvaluateJavascriptCallback : ValueCallback<String?> {
        override fun onReceiveValue(s: String?) = Unit
    }


    /**
     * Argument and saved-state keys shared by Builder.setupArgs, createPresenter, onViewCreated
     * and onSaveInstanceState.
     */
    companion object {

        private var TAG: String = ExternalPageFragment::class.java.simpleName

        const val OPEN_NEW_WINDOW_URLS_IN_EXTERNAL_BROWSER = "openNewWindowUrlsInExternalBrowser"
        const val SOURCE = "source"
        const val URL = "url"
        const val URL_ID = "urlId"
        const val QUERY = "query"
        const val TITLE = "title"
        const val WITH_NAVIGATION = "with_navigation"
        const val HIDE_SEARCH = "hide_search"
        const val CURRENT_GAME = "currentGame"
        const val ZOOM_SUPPORTED = "zoomSupported"
        const val RELOAD_PAGE_ON_RESUME_AFTER_USER_STATE_CHANGED = "reloadPageOnResumeAfterUserStateChanged"
        val STAY_ON_PAGE_AFTER_LOGIN = "stayOnPageAfterLogin"
        /**
         * The request id and button ids are set in showRetryDialog and matched in
         * onAlertButtonClicked.
         */
        const val ALERT_ID_RETRY = 1000
        const val ALERT_BUTTON_ID_CLOSE = 1
        const val ALERT_BUTTON_ID_RETRY = 2
        const val ALERT_BUTTON_ID_OK = 3
        const val NAV_BAR_VISIBLE = "NavBarVisible"
        const val LOADING_VIEW_VISIBLE = "LoadingViewVisible"
        const val RETRY_DIALOG = "retryDialog"
        private const val WEB_PAGE = "web_page"
        const val ACTION = "action"
        const val ACTION_DEPOSIT = "madeDeposit"
        const val ACTION_FB_LOGIN_STATUS = "checkFbLoginStatus"
        const val ACTION_FB_LOGIN_COMMAND = "login"
        const val ACTION_FIRST_DEPOSIT = "madeFirstDeposit"
        private const val FACEBOOK_COMMAND_PARAM = 0
        private const val FACEBOOK_REGISTRATION_COMMAND_DELIMITER = ":"
        private const val FACEBOOK_REGISTRATION_ARGUMENT_COUNT = 2
        private const val FACEBOOK_LOGIN_PARAM = 1
        private const val FACEBOOK_PASSWORD_PARAM = 2
        /**
         * Request code of the file chooser intent checked in onActivityResult.
         */
        val FILECHOOSER_RESULTCODE = 1
        /**
         * Scroll flags for the header when the login panel is not sticky: scrolls off, re-enters
         * on any upward scroll, snaps.
         */
        val HEADER_LAYOUT_SCROLL_FLAGS = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        /**
         * Format string for makeRequest; %s receives the request text unescaped.
         */
        private const val SEND_POST_MESSAGE = "window.nw.sendToCP(%s);"

        const val BACK_NAVIGATION_BUTTON = "button:back_navigation_button"
        const val FORWARD_NAVIGATION_BUTTON = "button:forward_navigation_button"
        const val LOADING = "view:loading"

        const val PROGRESS = "progress"
        const val NAVIGATION_PANEL = "view:navigation_panel"

        const val HIDDEN_TIME_STATUS_BAR = "hidden_time_status_bar"

        /**
         * Base builder with navigation and menu; the cast is needed because withMenu returns the
         * base builder type.
         */
        fun builderWithMenu(): Builder = Builder().withNavigation().withMenu() as Builder

        fun builderWithBack(): Builder = Builder().withNavigation().withBack() as Builder

        /**
         * An invalid URL is treated as a URL id, so forUrl("help") equals forUrlId("help"); a
         * valid one is built with navigation, back and no search.
         */
        fun forUrl(url: String) = if (!URLUtil.isValidUrl(url))
            forUrlId(url)
        else
            builder()
                .withUrl(url)
                .noSearch()
            .build()

        /**
         * Default builder with navigation and back, used by the short factories below.
         */
        fun builder(): Builder =  Builder().withNavigation().withBack() as Builder

        /**
         * Unlike forUrl(url), this does not check the URL itself; withUrl still routes an invalid
         * URL into urlId.
         */
        fun forUrl(title: String, url: String) =
            builder()
                .withTitle(title)
                .withUrl(url)
                .noSearch()
            .build()

        fun forUrlId(urlId: String) =
            builder()
                .withUrlId(urlId)
                .noSearch()
                .build()

        /**
         * JvmOverloads gives Java callers a three-argument form in which noSearch is true.
         */
        @JvmOverloads
        fun forUrl(title: String, url: String, noDeposit: Boolean, noSearch: Boolean = true): ExternalPageFragment {
            val builder = Builder()
                .withTitle(title)
                .withNavigation()
                .withUrl(url)
                .withBack()
                .noDepositButton(noDeposit)
            if (noSearch) {
                builder.noSearch()
            }
            return builder.build()
        }

        /**
         * Same as forUrl with title and noDeposit, but for a URL id; the apply block lets the
         * conditional noSearch call stay in the chain.
         */
        @JvmOverloads
        fun forUrlId(title: String?, urlId: String, noDeposit: Boolean, noSearch: Boolean = true): ExternalPageFragment =
            ExternalPageFragment.Builder()
                .withTitle(title)
                .withUrlId(urlId)
                .withNavigation()
                .withBack()
                .apply {
                    noDepositButton(noDeposit)
                    if (noSearch) {
                        this.noSearch()
                    }
                }
                .build()

        /**
         * No navigation panel and no sub header; search is hidden through the fragment's own flag
         * and through the base builder's noSearch.
         */
        fun forSampleUrl(title: String, url: String, hiddenTimeStatusBar: Boolean) =
            Builder()
                .withTitle(title)
                .withUrl(url)
                .hideSearch()
                .hiddenTimeStatusBar(hiddenTimeStatusBar)
                .withBack()
                .noSubHeader()
                .noSearch()
                .build()

        /**
         * An invalid URL goes to forUrlId and ignores noHeader. With noHeader false, the result
         * equals forUrl(url).
         */
        fun forUrl(url: String, noHeader: Boolean): ExternalPageFragment {
            if (!URLUtil.isValidUrl(url))
                return forUrlId(url)

            return if (noHeader) {
                builder()
                    .withUrl(url)
                    .noSearch()
                    .noHeader()
                    .build()
            } else {
                forUrl(url)
            }
        }
    }

}
