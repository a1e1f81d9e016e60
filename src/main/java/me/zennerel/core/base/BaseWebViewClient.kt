package me.zennerel.core.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient of the app's web pages: http(s) links stay in the WebView, any other scheme
 * (tel:, weixin:, alipays: ...) is handed to the app that handles it, through getContext().
 */
abstract class BaseWebViewClient : WebViewClient() {

    /** The context that starts the other apps; null leaves such links unhandled. */
    open fun getContext(): Context? = null

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        if (url.startsWith("http://") || url.startsWith("https://")) return false
        val context = getContext() ?: return true
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app for that scheme: the link does nothing.
        }
        return true
    }
}
