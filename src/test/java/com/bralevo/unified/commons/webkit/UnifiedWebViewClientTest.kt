package com.bralevo.unified.commons.webkit

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnifiedWebViewClientTest {

    /**
     * Records the listener's calls in order, so a test can check both which calls came and in what
     * sequence.
     */
    private val events = ArrayList<String>()
    private val listener = object : UnifiedWebViewClient.StateChangedListener {
        override fun onPageTimeout() { events.add("timeout") }
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean { events.add("url $url"); return false }
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}
        override fun onPageFinished(view: WebView, url: String) { events.add("finished") }
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {}
        override fun onInterceptRequest() {}
    }
    private val client = UnifiedWebViewClient(listener, true)
    private val webView = WebView(RuntimeEnvironment.getApplication())

    @Test
    fun htcmdUrlsAndJsMessagesReachTheirHandlersOtherUrlsTheListener() {
        val commands = ArrayList<Htcmd>()
        val handler = object : HtcmdCommandHandler { override fun onCommand(htcmd: Htcmd) { commands.add(htcmd) } }
        client.registerHtcmdCommandHandler("changeTitle", handler)
        val messages = ArrayList<String>()
        client.messagesObservable.subscribe { messages.add(it) }
        client.injectJavaScriptInterface(webView)

        // True means the client consumed the htcmd URL. False lets the WebView load an ordinary
        // URL once the listener has seen it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "htcmd://changeTitle?title=My%20Page"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page"))
        val js = shadowOf(webView).getJavascriptInterface(UnifiedWebViewClient.JS_INTERFACE) as UnifiedWebViewClient.JsInterface
        // A JS message in htcmd form goes to the same handlers, and its path segment becomes the
        // command's data.
        js.postMessage("htcmd://changeTitle/data?title=Other")
        // A message that is not an htcmd URL is passed on unchanged through messagesObservable.
        js.postMessage("madeDeposit:10:EUR")
        // JS messages reach their handlers through the main looper, so the looper is run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // The %20 in the title arrives decoded.
        assertEquals(listOf("My Page", "Other"), commands.map { it.get<String>("title") })
        assertEquals("data", commands[1].data)
        // Only the plain URL reaches the listener. htcmd URLs never do.
        assertEquals(listOf("url http://127.0.0.1/page"), events)
        assertEquals(listOf("madeDeposit:10:EUR"), messages)

        client.unregisterHtcmdCommandHandler(handler)
        // Once unregistered, the handler receives nothing, so the count stays at two.
        client.shouldOverrideUrlLoading(webView, "htcmd://changeTitle?title=Gone")
        assertEquals(2, commands.size)
    }

    @Test
    fun aPageThatDoesNotFinishInTimeTimesOut() {
        client.onPageStarted(webView, "http://127.0.0.1/slow", null)
        // The first page finishes one millisecond before the limit, which cancels its timer and
        // gives no timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnifiedWebViewClient.PAGE_TIMEOUT_MS - 1))
        client.onPageFinished(webView, "http://127.0.0.1/slow")
        client.onPageStarted(webView, "http://127.0.0.1/slower", null)
        // The second page runs the full PAGE_TIMEOUT_MS unfinished, so exactly one timeout
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnifiedWebViewClient.PAGE_TIMEOUT_MS))

        assertEquals(listOf("finished", "timeout"), events)
    }
}
