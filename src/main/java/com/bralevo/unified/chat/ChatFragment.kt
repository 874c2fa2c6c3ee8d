package com.bralevo.unified.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The brand's own chat: the page of the "chat" URL id (through the brand's URL config and the
 * licensee's URL list), in a web view.
 */
class ChatFragment : Fragment() {

    private var subscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = inflater.inflate(R.layout.fragment_chat, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        // With a client set, links open inside this view instead of in an external browser.
        webView.webViewClient = WebViewClient()
        val middleLayer = (requireContext().applicationContext as LobbyApplication).middleLayer
        // Delivered on the main thread because a WebView may only be touched there. A failure is
        // only logged, which leaves the page blank.
        subscription = middleLayer.getUrls.getUrl(CHAT_URL_ID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ webView.loadUrl(it) }, { Logger.e(it) })
        return webView
    }

    override fun onDestroyView() {
        // Disposed here so a URL that arrives late is not loaded into the web view of a destroyed
        // view.
        subscription?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val CHAT_URL_ID = "chat"

        @JvmStatic
        fun newInstance() = ChatFragment()
    }
}
