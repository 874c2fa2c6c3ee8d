package com.bralevo.unified.commons.webkit

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import rx.Observable
import rx.subjects.PublishSubject

/**
 * The web view client of the app's pages: it turns `htcmd://` URLs into [Htcmd] commands for the
 * handlers registered per action, passes the page's messages on (the JS interface and the
 * post-message bridge) and reports the page's state, errors and load timeout to one listener.
 */
open class UnifiedWebViewClient @JvmOverloads constructor(
    private var stateListener: StateChangedListener?,
    private val jsInterfaceEnabled: Boolean,
    private val commandParamsData: Map<String, String>? = null
) : WebViewClient() {

    interface StateChangedListener {
        fun onPageTimeout()
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
        fun onPageFinished(view: WebView, url: String)
        fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?)
        fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?)
        fun onInterceptRequest()
    }

    /**
     * Keys are lowercased action names, so registration and lookup ignore case. A command's
     * handlers run in the order they were added.
     */
    private val handlers = LinkedHashMap<String, MutableList<HtcmdCommandHandler>>()
    private val messages = PublishSubject.create<String>()
    private val postMessages = PublishSubject.create<String>()
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Pending only while a page loads. Started on page start; removed on finish, error, pause or
     * listener removal.
     */
    private val timeout = Runnable { stateListener?.onPageTimeout() }
    private var ignoreSslErrors = false
    /**
     * True from onPageStarted until finish or error; onResume uses it to decide whether to restart
     * the timer.
     */
    private var loading = false
    private var paused = false

    /** The messages the page sends through the JS interface. */
    val messagesObservable: Observable<String> get() = messages

    /** The messages the page posts to the app through the post-message bridge. */
    val postMessagesObservable: Observable<String> get() = postMessages

    fun setWebViewStateListener(listener: StateChangedListener?) {
        stateListener = listener
    }

    fun removeWebViewStateListener() {
        stateListener = null
        timeoutHandler.removeCallbacks(timeout)
    }

    fun setIgnoreSslErrors(ignore: Boolean) {
        ignoreSslErrors = ignore
    }

    fun registerHtcmdCommandHandler(commandName: String, commandHandler: HtcmdCommandHandler) {
        // A handler of the same class registered again for the command replaces the earlier one.
        val list = handlers.getOrPut(commandName.lowercase()) { ArrayList() }
        list.removeAll { it.javaClass == commandHandler.javaClass }
        list.add(commandHandler)
    }

    fun unregisterHtcmdCommandHandler(handler: HtcmdCommandHandler?) {
        // Removes by equality from every command; an emptied list stays in the map.
        handlers.values.forEach { it.remove(handler) }
    }

    /** Adds the JS interface the page calls with its messages and htcmd URLs, when enabled. */
    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun injectJavaScriptInterface(webView: WebView) {
        if (jsInterfaceEnabled) {
            // The WebView calls JsInterface on a background thread, which is why its methods post
            // to the main looper.
            webView.addJavascriptInterface(JsInterface(), JS_INTERFACE)
        }
    }

    /** Adds the bridge the page posts its messages to. */
    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun injectPostMessageInterface(webView: WebView) {
        webView.addJavascriptInterface(PostMessageInterface(), POST_MESSAGE_INTERFACE)
    }

    /**
     * Runs the handlers registered for an htcmd URL; false for any other URL.
     */
    fun handleHtcmd(url: String?): Boolean {
        val htcmd = Htcmd.parse(url, commandParamsData) ?: return false
        // Iterates a copy, so a handler that registers or unregisters during onCommand does not
        // break the loop. True for any htcmd URL, even without a handler, so the WebView never
        // loads it.
        handlers[htcmd.action.lowercase()]?.toList()?.forEach { it.onCommand(htcmd) }
        return true
    }

    fun onResume() {
        paused = false
        // A load still running after a pause gets the full 30 seconds again.
        if (loading) startTimeout()
    }

    fun onPause() {
        paused = true
        timeoutHandler.removeCallbacks(timeout)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // htcmd URLs never reach the listener.
        if (handleHtcmd(url)) return true
        // With no listener this returns false, and the WebView loads the URL itself.
        return stateListener?.shouldOverrideUrlLoading(view, url) == true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Routes through the string form so both overloads behave the same.
        @Suppress("DEPRECATION")
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loading = true
        // No timer runs while paused; onResume starts one if the load is still going.
        if (!paused) startTimeout()
        stateListener?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        loading = false
        timeoutHandler.removeCallbacks(timeout)
        stateListener?.onPageFinished(view, url)
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        loading = false
        timeoutHandler.removeCallbacks(timeout)
        stateListener?.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures count; a failed subresource leaves the page loading and the
        // timer running.
        if (request.isForMainFrame) {
            @Suppress("DEPRECATION")
            onReceivedError(view, error.errorCode, error.description?.toString(), request.url.toString())
        }
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
        if (ignoreSslErrors) {
            handler?.proceed()
        } else {
            // Cancelling ends the load like an error, so the timer stops too.
            handler?.cancel()
            loading = false
            timeoutHandler.removeCallbacks(timeout)
            stateListener?.onReceivedSslError(view, handler, error)
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Called on a WebView background thread; the listener is only told, and the WebView still
        // loads the request itself.
        stateListener?.onInterceptRequest()
        return null
    }

    private fun startTimeout() {
        // Removing first keeps at most one pending timeout, so a new page restarts the 30 seconds.
        timeoutHandler.removeCallbacks(timeout)
        timeoutHandler.postDelayed(timeout, PAGE_TIMEOUT_MS)
    }

    /** The object the page calls as `AndroidInterface.postMessage(text)`. */
    inner class JsInterface {
        /** A message from the page; an htcmd URL runs as a command. */
        @JavascriptInterface
        fun postMessage(message: String?) {
            if (message == null) return
            // Posted to the main looper, so the handlers and the subject run on the main thread
            // rather than the calling thread.
            timeoutHandler.post { if (!handleHtcmd(message)) messages.onNext(message) }
        }
    }

    /** The object the page calls as `AndroidPostMessage.postMessage(text)`. */
    inner class PostMessageInterface {
        @JavascriptInterface
        fun postMessage(message: String?) {
            // Posted to the main looper for the same reason as in JsInterface.
            if (message != null) timeoutHandler.post { postMessages.onNext(message) }
        }
    }

    companion object {
        const val JS_INTERFACE = "AndroidInterface"
        const val POST_MESSAGE_INTERFACE = "AndroidPostMessage"
        /**
         * 30 000 ms, so onPageTimeout fires 30 seconds after page start or resume.
         */
        const val PAGE_TIMEOUT_MS = 30_000L
    }
}
