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

/**
 * The brand's own chat: the page under the "chat" id of the brand's URL config, in a web view.
 */
class ChatFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = inflater.inflate(R.layout.fragment_chat, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        val repository = (requireContext().applicationContext as LobbyApplication).middleLayer.repository
        repository.urlsConfig[CHAT_URL_ID]?.let { webView.loadUrl(it) }
        return webView
    }

    companion object {
        const val CHAT_URL_ID = "chat"

        @JvmStatic
        fun newInstance() = ChatFragment()
    }
}
