package me.zennerel.live.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.setupWithSettings
import live.bridge.LiveBillboardBridge
import me.zennerel.common.base.BaseFragment
import me.zennerel.live.activity.LiveBillboardActivity

/**
 * One tab of the billboard: a web page loaded by BillboardPresenter through loadUrl.
 */
class LiveBillboardFragment : BaseFragment() {

    private var webView: WebView? = null
    /**
     * A url given before the view exists is loaded once it is created.
     */
    private var pendingUrl: String? = null

    companion object {
        fun newInstance(): LiveBillboardFragment = LiveBillboardFragment()
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val web = WebView(inflater.context)
        web.setupWithSettings()
        web.webChromeClient = WebChromeClient()
        web.webViewClient = WebViewClient()
        // The page reaches the app as "android" only on the billboard screen.
        (activity as? LiveBillboardActivity)?.let { web.addJavascriptInterface(LiveBillboardBridge(it), "android") }
        webView = web
        pendingUrl?.let { web.loadUrl(it) }
        // Each tab counts itself in; the fourth lets the activity load the current tab's ranking.
        (activity as? LiveBillboardActivity)?.advanceStep()
        return web
    }

    fun loadUrl(url: String) {
        pendingUrl = url
        webView?.loadUrl(url)
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
